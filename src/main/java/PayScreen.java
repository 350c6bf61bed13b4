import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase prompt: shows message and fee, and on confirm sends the charge by SMS. paid is true
 * only when the message went out.
 */
public final class PayScreen extends Form implements CommandListener {
	private static final String PAY_STORE = "pay";

	private static final String PAY_ADDRESS = "sms://10661234";

	public String message;

	public int fee;

	public boolean paid;

	private GameCanvas game;

	private Command confirmCommand = new Command("确定", Command.OK, 1);

	private Command backCommand = new Command("返回", Command.BACK, 1);

	/**
	 * 0 while waiting, 1 confirmed, 2 declined.
	 */
	private int answer;

	public PayScreen(GameCanvas game) {
		super("计费");
		this.game = game;
		addCommand(confirmCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void reset() {
		paid = false;
		answer = 0;
	}

	/**
	 * Blocks the calling thread until the player answers and the game is shown again.
	 */
	public void updatePay() {
		deleteAll();
		append(message);
		append("\n资费" + Integer.toString(fee) + "元，以短信方式收取。");
		synchronized (this) {
			while (answer == 0) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (answer == 1) {
			paid = sendCharge();
		}
		Display display = Display.getDisplay(CEngine.instance);
		display.setCurrent(game);
		// The game becomes current after its showNotify has run; the caller's next state must
		// come after that.
		while (display.getCurrent() != game) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void commandAction(Command command, Displayable displayable) {
		answer = command == confirmCommand ? 1 : 2;
		notifyAll();
	}

	private boolean sendCharge() {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(PAY_ADDRESS);
			TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			sms.setPayloadText(Integer.toString(fee));
			connection.send(sms);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The three pay ids, or null when none were saved.
	 */
	public byte[] loadPayIds() {
		try {
			RecordStore rs = RecordStore.openRecordStore(PAY_STORE, false);
			byte[] ids = rs.getRecord(1);
			rs.closeRecordStore();
			return ids;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	public void savePayIds(byte[] ids) {
		try {
			RecordStore rs = RecordStore.openRecordStore(PAY_STORE, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(ids, 0, ids.length);
			} else {
				rs.setRecord(1, ids, 0, ids.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
