/*
 * Drives the running game through GameHarness key events and reflective field reads to check the
 * options overlay, the scripted end of level 0, saving and continuing, death and the revive
 * purchase, hiding the canvas, and the sound switch. Each test starts at the menu and reads
 * GameCanvas.state, whose values the wait messages name: 1 the menu, 3 play, 4 the options
 * overlay, 5 a dialog. A read made right after key can be asserted at once, because key waits 150
 * ms after the press and after the release. Slower effects, such as music starting, are polled
 * with waitFor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 6 to 11: options, scripted events, saving, death, pause and music. */
public class EventsTest extends GameHarness {
	static int state() throws Exception {
		return num("GameCanvas", "state");
	}

	static Object guard() throws Exception {
		// Slot 5 of level 0's actors is the guard that the end trigger waits on.
		return ((Object[]) get("GameCanvas", "actors"))[5];
	}

	static byte[] savedRecord() throws Exception {
		// Opened with create false, so this throws when nothing was saved yet. The record holds
		// level, lives, health, gauge, the score high byte first, then the bonus stage.
		RecordStore rs = RecordStore.openRecordStore("chapter", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	/** Kills level 0's guard and walks the player past the trigger at its end. */
	static void reachLevelEnd() throws Exception {
		set(guard(), "active", Boolean.FALSE);
		set(player(), "posX", Short.valueOf((short) 570));
		set("GameCanvas", "cameraX", Integer.valueOf(400));
		// With the guard inactive, the player at x 570 and the camera at 400, the trigger fires
		// and a dialog opens.
		waitFor("the dialog", () -> state() == 5);
	}

	@Test
	public void optionsOverlayDuringPlay() throws Exception {
		startAtMenu();
		startLevel();
		// Compared after Continue, to show that the overlay left the player where it stood.
		int x = num(player(), "posX");
		key(LEFT_SOFT);
		assertEquals(4, state());
		key(UP);
		assertEquals("up wraps to the last entry", 2, num("GameCanvas", "optionCursor"));
		// From entry 2 the first down wraps to 0 and the second reaches 1, the sound entry, which
		// each select toggles.
		key(DOWN);
		key(DOWN);
		key(SELECT);
		waitFor("sound on to play the music", () -> musicState() == Player.STARTED);
		key(SELECT);
		assertTrue(musicState() != Player.STARTED);
		// Up from 1 reaches entry 0, Continue.
		key(UP);
		key(SELECT);
		assertEquals("continue returns to play", 3, state());
		assertEquals(x, num(player(), "posX"));
		key(LEFT_SOFT);
		// With the cursor back at 0, two downs reach entry 2, which leaves for the menu and frees
		// the level's animation sets.
		key(DOWN);
		key(DOWN);
		key(SELECT);
		waitFor("the menu", () -> state() == 1);
		assertNull("the level is freed", get("AnimationSet", "sprites"));
		assertNotNull(get("GameCanvas", "menuBackground"));
	}

	@Test
	public void triggerWaitsForItsGuardThenDialogAndNextLevel() throws Exception {
		startAtMenu();
		startLevel();
		set(player(), "posX", Short.valueOf((short) 570));
		set("GameCanvas", "cameraX", Integer.valueOf(400));
		// The player stands past the trigger but the guard is alive, so after 800 ms play goes on.
		Thread.sleep(800);
		assertEquals("the guard still stands, so the script waits", 3, state());
		reachLevelEnd();
		assertNotNull("the speaker's face", get("GameCanvas", "faceImage"));
		assertEquals("the speaker stands on the right", 1, num("GameCanvas", "faceSide"));
		String text = (String) get("GameCanvas", "dialogText");
		// Two lines of as many 字 glyphs as fit in 212 px; with a 12 px glyph that is 17 per line,
		// 34 per page.
		int perPage = 2 * (212 / Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("字"));
		int pages = 0;
		// Counts keys while the same string object is shown, alternating DOWN and SELECT so that
		// both are seen to turn a page. A 70-character text at 34 per page needs 69 / 34 + 1 = 3
		// keys, the last one moving on to the reply.
		while (state() == 5 && get("GameCanvas", "dialogText") == text) {
			assertTrue("at most " + ((text.length() - 1) / perPage + 1) + " pages", pages++ <= (text.length() - 1) / perPage);
			key(pages % 2 == 0 ? DOWN : SELECT);
		}
		assertEquals((text.length() - 1) / perPage + 1, pages);
		waitFor("the player's reply", () -> state() == 5);
		assertEquals("the player stands on the left", 0, num("GameCanvas", "faceSide"));
		key(SELECT);
		waitFor("level 1", () -> num("GameCanvas", "level") == 1 && state() == 3);
		assertEquals("progress is saved", 1, savedRecord()[0]);
	}

	@Test
	public void saveContinueAndStartOver() throws Exception {
		startAtMenu();
		startLevel();
		set("GameCanvas", "score", Integer.valueOf(0x01020304));
		set("GameCanvas", "bonusStage", Byte.valueOf((byte) 5));
		// Score and bonus stage are set before the level ends, so that their bytes can be found in
		// the saved record.
		reachLevelEnd();
		// Presses SELECT whenever a dialog is up, through every page and reply, until level 1
		// plays.
		waitFor("level 1", () -> {
			if (state() == 5) {
				key(SELECT);
			}
			return num("GameCanvas", "level") == 1 && state() == 3;
		});
		int lives = num("GameCanvas", "lives");
		// The score 0x01020304 is stored as bytes 1, 2, 3, 4, high byte first, with the bonus
		// stage 5 last.
		assertArrayEquals("level, lives, health, gauge, score, bonus", new byte[] { 1, (byte) lives, 50, 50, 1, 2, 3, 4, 5 }, savedRecord());

		key(LEFT_SOFT);
		// Up from overlay entry 0 wraps to 2, which leaves for the menu.
		key(UP);
		key(SELECT);
		waitFor("the menu", () -> state() == 1);
		set("GameCanvas", "score", Integer.valueOf(0));
		// The score was zeroed, so reading 0x01020304 back shows that continue, menu entry 1,
		// loaded it from the record.
		key(RIGHT);
		key(SELECT);
		waitFor("play", () -> state() == 3);
		assertEquals("continue loads the saved level", 1, num("GameCanvas", "level"));
		assertEquals(0x01020304, num("GameCanvas", "score"));

		key(LEFT_SOFT);
		key(UP);
		key(SELECT);
		waitFor("the menu", () -> state() == 1);
		// With a save present, entry 0 opens a confirmation first. RIGHT_SOFT cancels it, and two
		// selects open it again and accept.
		key(SELECT);
		assertEquals("a new game asks before deleting the save", 4, num("GameCanvas", "subMenu"));
		key(RIGHT_SOFT);
		assertEquals(0, num("GameCanvas", "subMenu"));
		key(SELECT);
		key(SELECT);
		waitFor("play", () -> state() == 3);
		assertEquals(0, num("GameCanvas", "level"));
		assertEquals(0, num("GameCanvas", "score"));

		// The loop is stopped, so nothing changes the level between saving and loading.
		stopLoop();
		set("GameCanvas", "level", Byte.valueOf((byte) 10));
		call(game(), "saveProgress");
		call(game(), "loadProgress");
		assertEquals("past level 9 the game starts over", 0, num("GameCanvas", "level"));
		assertEquals(3, num("GameCanvas", "lives"));
	}

	@Test
	public void deathCostsALifeAndGameOverAsksForRevive() throws Exception {
		startAtMenu();
		startLevel();
		set(player(), "health", Byte.valueOf((byte) 5));
		set(player(), "posX", Short.valueOf((short) 440));
		set("GameCanvas", "cameraX", Integer.valueOf(300));
		// At x 440 with the camera at 300, the guard's 5-point hit takes health from 5 to 0.
		waitFor("the death", () -> num(player(), "state") == 16);
		waitFor("a life lost", () -> num("GameCanvas", "lives") == 2);
		assertEquals("health refills", 50, num(player(), "health"));
		assertEquals(50, num("GameCanvas", "secondaryGauge"));

		set("GameCanvas", "lives", Byte.valueOf((byte) 0));
		set(player(), "health", Byte.valueOf((byte) 5));
		// With no lives left, the next death offers a revive for a fee of 1. Declining sends the
		// game to the menu, and the later sleep shows it stays there.
		Object pay = get(game(), "payScreen");
		waitFor("the revive purchase", () -> display().getCurrent() == pay);
		assertEquals(1, num(pay, "fee"));
		display().commandAction((Command) get(pay, "backCommand"), (Displayable) pay);
		waitFor("the menu", () -> state() == 1 && display().getCurrent() == game());
		Thread.sleep(500);
		assertEquals("and stays there", 1, state());
	}

	@Test
	public void hidingStopsMusicAndReturnOpensOptions() throws Exception {
		startAtMenu();
		startLevel();
		key(LEFT_SOFT);
		key(DOWN);
		key(SELECT);
		waitFor("the music", () -> musicState() == Player.STARTED);
		key(RIGHT_SOFT);
		assertEquals(3, state());
		// Showing another screen over the canvas stops the music; showing the canvas again opens
		// the options overlay and restarts it.
		display().setCurrent(new Form("call"));
		waitFor("the music to stop", () -> musicState() != Player.STARTED);
		display().setCurrent((Displayable) game());
		waitFor("the options overlay", () -> state() == 4);
		waitFor("the music", () -> musicState() == Player.STARTED);
	}

	@Test
	public void soundSwitchPlaysAndStopsMusic() throws Exception {
		startAtMenu();
		key(RIGHT);
		key(RIGHT);
		key(SELECT);
		key(LEFT);
		waitFor("the music", () -> musicState() == Player.STARTED);
		key(RIGHT);
		assertTrue("off stops it", musicState() != Player.STARTED);
		key(LEFT);
		assertEquals(Player.STARTED, musicState());
	}
}
