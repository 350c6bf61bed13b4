/*
 * Starts the game from scratch and checks the three logos, the title scroll, the main menu cursor
 * with its wrap, each sub-menu it opens, the sound switch and the exit entry. GameCanvas.stage
 * counts the logos in state 0 and holds the menu cursor in state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 1 and 2: the logos, then the menu and its entries. */
public class MenuTest extends GameHarness {
	@Test
	public void logosThenMenuEntriesAndExit() throws Exception {
		startGame();
		long start = System.currentTimeMillis();
		waitFor("logo 0", () -> num("GameCanvas", "state") == 0 && get("GameCanvas", "splashImage") != null);
		waitFor("logo 2", () -> num("GameCanvas", "stage") == 2);
		assertEquals(0, num("GameCanvas", "state"));
		waitFor("the menu", () -> num("GameCanvas", "state") == 1);
		// The three logos together must take at least 4.5 s.
		assertTrue("three logos take 5 s", System.currentTimeMillis() - start >= 4500);
		int scroll = num("GameCanvas", "titleScroll");
		Thread.sleep(500);
		// titleScroll keeps falling while the menu is idle.
		assertTrue("the cursor image slides", num("GameCanvas", "titleScroll") < scroll);

		key(LEFT);
		// Left from entry 0 wraps to 5, so the menu has six entries, 0 to 5.
		assertEquals("left wraps to the last entry", 5, num("GameCanvas", "stage"));
		key(RIGHT);
		assertEquals(0, num("GameCanvas", "stage"));
		key(RIGHT);
		key(RIGHT);
		key(SELECT);
		assertEquals("entry 2 opens settings", 1, num("GameCanvas", "subMenu"));
		assertEquals(Boolean.FALSE, get("GameCanvas", "soundOn"));
		key(LEFT);
		waitFor("left to switch the music on", () -> musicState() == Player.STARTED);
		assertEquals(Boolean.TRUE, get("GameCanvas", "soundOn"));
		key(RIGHT);
		assertEquals(Boolean.FALSE, get("GameCanvas", "soundOn"));
		key(RIGHT_SOFT);
		assertEquals(0, num("GameCanvas", "subMenu"));
		key(RIGHT);
		key(SELECT);
		assertEquals("entry 3 opens help", 2, num("GameCanvas", "subMenu"));
		key(RIGHT_SOFT);
		key(RIGHT);
		key(SELECT);
		assertEquals("entry 4 opens about", 3, num("GameCanvas", "subMenu"));
		key(RIGHT_SOFT);
		assertEquals(0, num("GameCanvas", "subMenu"));

		// From entry 4, right reaches 5, whose select ends the loop; the joined thread must have
		// finished within 2 s.
		key(RIGHT);
		key(SELECT);
		waitFor("the game loop to end", () -> !(Boolean) get("GameCanvas", "running"));
		Thread gameThread = (Thread) get(game(), "thread");
		gameThread.join(2000);
		assertTrue(!gameThread.isAlive());
	}
}
