/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.core;

public class LinphoneChatRoom {
	private final LinphoneCore core;
	private final String peer;

	LinphoneChatRoom(LinphoneCore core, String peer) {
		this.core = core;
		this.peer = peer;
	}

	public LinphoneChatMessage createLinphoneChatMessage(String text) {
		return new LinphoneChatMessage(peer, text);
	}

	/** The message is kept in the core's sent list and reported delivered. */
	public void sendMessage(LinphoneChatMessage message, LinphoneChatMessage.StateListener listener) {
		core.getSentMessages().add(message);
		// Reported synchronously before sendMessage returns; the real engine reports delivery
		// later.
		if (listener != null)
			listener.onLinphoneChatMessageStateChanged(message, LinphoneChatMessage.State.Delivered);
	}
}
