/*
 * Covers level loading and play: the load bar and level tables, moving and fighting with real key
 * events, and a flyer on level 5. With the loop stopped, it then takes single steps of animation,
 * hit boxes, attacks, the gauge, bonus lives and bullet slots. Those later tests call private
 * Actor and GameCanvas methods through GameHarness.call and write the key masks directly, so each
 * result depends only on the state the test set up. actors[5] on level 0 is the walker guard, and
 * actors[1] on level 5 is a kind-15 flyer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 4 and 5: loading a level behind the purchase check, and playing it. */
public class PlayTest extends GameHarness {
	static Object actor(int index) throws Exception {
		return ((Object[]) get("GameCanvas", "actors"))[index];
	}

	@Test
	public void loadingFillsTheBarAndReadsTheLevel() throws Exception {
		startAtMenu();
		markPaid();
		Set<Integer> bar = new TreeSet<Integer>();
		// Only pressed, so that state 2 can be sampled every 20 ms; each distinct stage value is
		// one bar step, and 90 must be among them.
		display().keyPressed(SELECT);
		while (num("GameCanvas", "state") != 3) {
			if (num("GameCanvas", "state") == 2) {
				bar.add(num("GameCanvas", "stage"));
			}
			Thread.sleep(20);
		}
		assertTrue("the bar fills step by step: " + bar, bar.size() >= 6 && bar.contains(Integer.valueOf(90)));
		assertEquals(40, num("GameCanvas", "levelWidth"));
		assertEquals(20, num("GameCanvas", "levelHeight"));
		assertEquals(7, num("GameCanvas", "actorCount"));
		assertEquals(3, num(player(), "kind"));
		assertEquals(50, num(player(), "health"));
		assertTrue(((String) call(game(), "readText", 1)).startsWith("前方就是妖怪的巢穴"));
		// Text 2 is the player's reply to the speech in text 1.
		assertEquals("the count before the first | gives two entries", "明白，我这就出发。", call(game(), "readText", 2));
		Object[] sets = (Object[]) get("AnimationSet", "sprites");
		assertNotNull("the player's set", sets[3]);
		assertNotNull("the guard's set", sets[4]);
		// Level 0 has no kind-9 actor, so its set is not loaded.
		assertNull("no runner on level 0, so no shockwaves", sets[9]);
		assertNotNull(get("GameCanvas", "levelBackground"));
		assertNotNull(((Object[]) get("GameCanvas", "layerImages"))[5]);
		assertNotNull(get("GameCanvas", "numberImage"));
		assertEquals(3, ((Object[]) get("GameCanvas", "shadowImages")).length);
	}

	@Test
	public void keysMoveAttackKillAndHurt() throws Exception {
		startAtMenu();
		startLevel();
		// Holding right for 1.5 s moves the player past x 100 and makes the camera scroll.
		display().keyPressed(RIGHT);
		Thread.sleep(1500);
		display().keyReleased(RIGHT);
		assertTrue("the player walks right", num(player(), "posX") > 100);
		assertTrue("the camera follows", num("GameCanvas", "cameraX") > 0);
		key(LEFT);
		assertEquals("left turns the player", 1, num(player(), "facingLeft"));
		// After turning, the camera shifts until the player is at least 144 px from its left edge,
		// or it reaches 0.
		waitFor("the camera to make room ahead", () -> num(player(), "posX") - num("GameCanvas", "cameraX") >= 144 || num("GameCanvas", "cameraX") == 0);
		key(RIGHT);

		Object guard = actor(5);
		set(player(), "posX", Short.valueOf((short) 440));
		set("GameCanvas", "cameraX", Integer.valueOf(300));
		waitFor("the guard's hit", () -> num(player(), "health") < 50);
		assertEquals("a walker hits for 5", 45, num(player(), "health"));
		int score = num("GameCanvas", "score");
		// Attacks with a double tap whenever the player is idle, until the guard is inactive and
		// worth 30 points.
		waitFor("the guard to fall", () -> {
			if (num(player(), "state") == 0) {
				doubleTap(RIGHT);
			}
			return num(guard, "active") == 0;
		});
		assertEquals("a walker is worth 30", score + 30, num("GameCanvas", "score"));
	}

	@Test
	public void aKilledFlyerIsRemoved() throws Exception {
		startAtMenu();
		RecordStore rs = RecordStore.openRecordStore("chapter", true);
		// A saved record for level 5: lives 3, health 50, gauge 50, score 0, bonus 0; continue
		// loads it.
		rs.addRecord(new byte[] { 5, 3, 50, 50, 0, 0, 0, 0, 0 }, 0, 9);
		rs.closeRecordStore();
		markPaid();
		key(RIGHT);
		key(SELECT);
		waitFor("level 5", () -> num("GameCanvas", "state") == 3 && num("GameCanvas", "level") == 5);
		Object flyer = actor(1);
		assertEquals(15, num(flyer, "kind"));
		set("GameCanvas", "cameraX", Integer.valueOf(200));
		Thread.sleep(300);
		// Each poll puts the player 30 px behind the flyer and attacks when idle, until the flyer
		// reaches state 3, after which it is made inactive.
		waitFor("the flyer's death", () -> {
			set(player(), "posX", Short.valueOf((short) (num(flyer, "posX") - 30)));
			if (num(player(), "state") == 0) {
				doubleTap(RIGHT);
			}
			return num(flyer, "state") == 3;
		});
		waitFor("the dead flyer to go", () -> num(flyer, "active") == 0);
	}

	static void doubleTap(int code) throws Exception {
		// A release then a second press 120 ms later, which the player reads as a double tap.
		display().keyPressed(code);
		Thread.sleep(120);
		display().keyReleased(code);
		Thread.sleep(120);
		display().keyPressed(code);
		Thread.sleep(150);
		display().keyReleased(code);
	}

	static byte[] box(Object actor, String name) throws Exception {
		return (byte[]) get(actor, name);
	}

	@Test
	public void animationTablesBoxesAndAttacks() throws Exception {
		startAtMenu();
		startLevel();
		stopLoop();
		Object p = player();
		set(p, "loops", Boolean.FALSE);
		// With looping off, six advances leave the attack on frame index 4 with animEnded set;
		// that frame's collision box reaches 40 px right.
		call(p, "setState", 2, true);
		for (int i = 0; i < 6; i++) {
			call(p, "advanceFrame");
		}
		assertEquals("a non-looping attack stops on its last frame", 4, num(p, "frameIndex"));
		assertTrue(num(p, "animEnded") == 1);
		call(p, "loadCollisionBox");
		assertEquals("the attack frame reaches 40 px ahead", 40, box(p, "collisionBox")[2]);

		Object guard = actor(5);
		call(guard, "loadCollisionBox");
		call(guard, "setState", 0, true);
		call(guard, "advanceFrame");
		call(guard, "advanceFrame");
		// Two advances into the guard's state 0, its hit box's left offset is -14.
		assertEquals("the hit box follows the frame", -14, box(guard, "hitBox")[0]);
		set(guard, "posX", Short.valueOf((short) (num(p, "posX") + 30)));
		set(guard, "posY", Short.valueOf((short) num(p, "posY")));
		// The guard is 30 px ahead at the same height, inside the 40 px reach. Two hits leave its
		// health at 0 without being lethal; only the third, taking it below 0, is.
		assertFalse((Boolean) call(guard, "tookLethalHit", 2));
		assertFalse((Boolean) call(guard, "tookLethalHit", 2));
		assertEquals(0, num(guard, "health"));
		assertTrue("the third hit takes health below 0", (Boolean) call(guard, "tookLethalHit", 2));

		set(p, "loops", Boolean.TRUE);
		call(p, "setState", 0, true);
		for (int i = 0; i < 4; i++) {
			call(p, "advanceFrame");
		}
		// With looping on, four advances wrap the idle animation back to index 0 and still set
		// animEnded.
		assertEquals("a looping animation starts over", 0, num(p, "frameIndex"));
		assertTrue(num(p, "animEnded") == 1);
		call(p, "loadCollisionBox");
		// The idle frame's collision box is all zero, so the guard's health of 10 stays unchanged.
		assertEquals("an idle frame deals no damage", 0, box(p, "collisionBox")[2]);
		set(guard, "health", Byte.valueOf((byte) 10));
		assertFalse((Boolean) call(guard, "tookLethalHit", 2));
		assertEquals(10, num(guard, "health"));
	}

	/** The key masks as they stand when a key is pressed again right after its release. */
	static void pressAgain(int mask) throws Exception {
		// Setting the same bit in down, pressed and released is what updatePlayer reads as a
		// second press right after a release.
		for (String keys : new String[] { "keysDown", "keysPressed", "keysReleased" }) {
			set("GameCanvas", keys, Integer.valueOf(mask));
		}
	}

	@Test
	public void doubleTapGaugeBonusAndFullSlots() throws Exception {
		startAtMenu();
		startLevel();
		stopLoop();
		Object p = player();
		pressAgain(8192);
		call(p, "updatePlayer");
		// The attack costs 5 gauge, 50 down to 45.
		assertEquals("right pressed again after its release attacks", 2, num(p, "state"));
		assertEquals(45, num("GameCanvas", "secondaryGauge"));
		call(p, "setState", 0, true);
		set("GameCanvas", "secondaryGauge", Byte.valueOf((byte) 3));
		call(p, "updatePlayer");
		// From a gauge of 3, idle refills 1 to make 4, still under the 5 an attack needs, so the
		// press only walks.
		assertEquals("idle refills 1, still short of 5: it walks", 1, num(p, "state"));
		assertEquals(4, num("GameCanvas", "secondaryGauge"));

		Object[] bullets = (Object[]) get("GameCanvas", "bullets");
		set("GameCanvas", "secondaryGauge", Byte.valueOf((byte) 50));
		// Run from state 9 and then from state 5, with every bullet slot free and the player
		// facing right at y 200.
		for (int state : new int[] { 9, 5 }) {
			for (Object bullet : bullets) {
				set(bullet, "status", Byte.valueOf((byte) -1));
			}
			set(p, "facingLeft", Boolean.FALSE);
			set(p, "posY", Short.valueOf((short) 200));
			call(p, "setState", state, true);
			pressAgain(4096);
			call(p, "updatePlayer");
			assertEquals("left twice in the air attacks left from state " + state, 2, num(p, "state"));
			assertEquals(1, num(p, "facingLeft"));
			// The double tap on left turns the player, moves it at -16 and aims the first bullet
			// left.
			assertEquals(-16, num(p, "velX"));
			assertEquals("the strike faces left too", 1, num(bullets[0], "facingLeft"));
		}

		Class<?> canvas = type("GameCanvas");
		int lives = num("GameCanvas", "lives");
		int[] scores = { 999, 1000, 1999, 2000, 3999, 4000 };
		int[] gained = { 0, 1, 1, 2, 2, 3 };
		// Each thousand reached adds one life once: 1000 adds the first, 1999 nothing more, 2000
		// the second and 4000 the third, counted from the starting lives.
		for (int i = 0; i < scores.length; i++) {
			set("GameCanvas", "score", Integer.valueOf(scores[i]));
			call(canvas, "checkBonusStage");
			assertEquals("extra lives at " + scores[i], lives + gained[i], num("GameCanvas", "lives"));
		}

		for (Object bullet : bullets) {
			set(bullet, "status", Byte.valueOf((byte) 3));
		}
		// With all slots at status 3 no bullet can spawn, so the call returns -1; freeing slot 6
		// alone makes it the one used.
		assertEquals(-1, call(canvas, "spawnActor", 3, 4, 100, 300, 0, 0, false));
		set(bullets[6], "status", Byte.valueOf((byte) -1));
		assertEquals(6, call(canvas, "spawnActor", 3, 4, 100, 300, 0, 0, false));
		// The spawned bullet sits at posX 92 in state 4 for the x of 100 passed.
		assertEquals(92, num(bullets[6], "posX"));
		assertEquals(4, num(bullets[6], "state"));
	}
}
