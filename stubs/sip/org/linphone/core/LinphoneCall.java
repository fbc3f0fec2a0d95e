/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.core;

public class LinphoneCall {
	public enum State { Idle, OutgoingInit, OutgoingProgress, Connected, StreamsRunning, CallEnd, Error, CallReleased }

	private final LinphoneAddress remoteAddress;
	private final LinphoneCallParams params = new LinphoneCallParams();
	private State state = State.Idle;

	public LinphoneCall(LinphoneAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public LinphoneCallParams getRemoteParams() {
		return params;
	}

	/**
	 * Returns the same object as getRemoteParams, not a copy as the real engine does.
	 */
	public LinphoneCallParams getCurrentParamsCopy() {
		return params;
	}

	public boolean cameraEnabled() {
		return false;
	}
}
