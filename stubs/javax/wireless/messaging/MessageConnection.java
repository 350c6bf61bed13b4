/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which neither MicroEmulator 2.0.4 nor
 * a package registry provides: only the members the game calls. Connector.open("sms://...") finds
 * no such connection here, so nothing implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
