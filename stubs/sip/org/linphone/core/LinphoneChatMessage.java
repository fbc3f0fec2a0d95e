/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.core;

public class LinphoneChatMessage {
	public enum State { Idle, InProgress, Delivered, NotDelivered }

	public interface StateListener {
		void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);
	}

	private final String peer;
	private final String text;

	public LinphoneChatMessage(String peer, String text) {
		this.peer = peer;
		this.text = text;
	}

	/** The other end: the receiver of a sent message, the sender of a received one. */
	public String getPeer() {
		return peer;
	}

	public String getText() {
		return text;
	}
}
