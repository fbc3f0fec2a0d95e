/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {
	public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationFailed }

	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneChatMessage> sentMessages = new ArrayList<LinphoneChatMessage>();
	private LinphoneCall currentCall;
	private boolean speakerEnabled;
	private int deviceRotation;

	public LinphoneProxyConfig[] getProxyConfigList() {
		return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
	}

	public void addProxyConfig(LinphoneProxyConfig config) {
		proxyConfigs.add(config);
	}

	public List<LinphoneChatMessage> getSentMessages() {
		return sentMessages;
	}

	/**
	 * Always builds a new room, even for a peer already used.
	 */
	public LinphoneChatRoom getOrCreateChatRoom(String peer) {
		return new LinphoneChatRoom(this, peer);
	}

	public LinphoneCall getCurrentCall() {
		return currentCall;
	}

	public void setCurrentCall(LinphoneCall call) {
		currentCall = call;
	}

	public LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams();
	}

	public void terminateCall(LinphoneCall call) {
		org.linphone.LinphoneManager.getInstance().changeCallState(call, LinphoneCall.State.CallEnd);
	}

	/**
	 * Empty here, so changed params are never applied; the real engine renegotiates the call.
	 */
	public void updateCall(LinphoneCall call, LinphoneCallParams params) {
	}

	public void enableSpeaker(boolean enabled) {
		speakerEnabled = enabled;
	}

	public boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	public void setDeviceRotation(int rotation) {
		deviceRotation = rotation;
	}
}
