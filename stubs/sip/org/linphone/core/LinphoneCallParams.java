/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.core;

public class LinphoneCallParams {
	private boolean videoEnabled = true;
	private boolean lowBandwidth;

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public void enableLowBandwidth(boolean enabled) {
		lowBandwidth = enabled;
	}
}
