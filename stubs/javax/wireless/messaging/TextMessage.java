/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which neither MicroEmulator 2.0.4 nor
 * a package registry provides: only the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
