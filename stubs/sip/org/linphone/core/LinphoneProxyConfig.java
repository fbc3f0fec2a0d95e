/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.core;

public class LinphoneProxyConfig {
	private final String identity;
	private final LinphoneCore.RegistrationState state;

	public LinphoneProxyConfig(String identity, LinphoneCore.RegistrationState state) {
		this.identity = identity;
		this.state = state;
	}

	public String getIdentity() {
		return identity;
	}

	/**
	 * Fixed at construction here, while the real state follows registration changes.
	 */
	public LinphoneCore.RegistrationState getState() {
		return state;
	}
}
