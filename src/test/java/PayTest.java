/*
 * Checks the purchase in front of a game: with no paid id, selecting entry 0 shows PayScreen with
 * fee 6 and its message, and either answer returns to the menu. answer waits for the pay screen,
 * fires a command through the emulator's display access, then waits until the menu shows with the
 * canvas current. Sending the SMS fails in the emulator, so even a confirm leaves paid false, with
 * no level loaded and no paid id saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 3: a new game asks for the purchase first; unpaid goes back to the menu. */
public class PayTest extends GameHarness {
	static void answer(String command) throws Exception {
		Object pay = get(game(), "payScreen");
		waitFor("the pay screen", () -> display().getCurrent() == pay);
		display().commandAction((Command) get(pay, command), (Displayable) pay);
		waitFor("the menu", () -> num("GameCanvas", "state") == 1 && display().getCurrent() == game());
	}

	@Test
	public void newGameAsksForPurchaseAndUnpaidReturnsToMenu() throws Exception {
		startAtMenu();
		key(SELECT);
		Object pay = get(game(), "payScreen");
		waitFor("the pay screen", () -> display().getCurrent() == pay);
		assertEquals(6, num(pay, "fee"));
		assertEquals(get(pay, "message"), ((StringItem) ((Form) pay).get(0)).getText());
		answer("backCommand");
		assertFalse((Boolean) get(pay, "paid"));
		// Sound is off, so no music was ever loaded; stopping it on the unpaid return must not throw.
		call(type("GameCanvas"), "playMusic", Boolean.FALSE);

		// Right moves to entry 1, continue, which the same purchase screen stands in front of.
		key(RIGHT);
		key(SELECT);
		answer("confirmCommand");
		assertFalse("sending fails here, so nothing is charged", (Boolean) get(pay, "paid"));
		assertEquals(0, ((byte[]) get(game(), "payId"))[0]);
		assertNull("no level was loaded", get("GameCanvas", "actors"));
		assertEquals("nor saved as paid", 0, ((byte[]) call(pay, "loadPayIds"))[0]);
	}

	@Test
	public void paidGameLoadsWithoutAsking() throws Exception {
		startAtMenu();
		startLevel();
		// Once paid, the canvas stays current with no purchase screen in between.
		assertSame(game(), display().getCurrent());
	}
}
