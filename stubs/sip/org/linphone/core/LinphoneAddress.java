/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.core;

/** A SIP address "sip:user@domain", "sip:domain" or a bare user name. */
public class LinphoneAddress {
	public enum TransportType { LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls }

	private final String userName;
	private final String domain;

	public LinphoneAddress(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public String asStringUriOnly() {
		return "sip:" + (userName.isEmpty() ? "" : userName + "@") + domain;
	}

	@Override
	public String toString() {
		return asStringUriOnly();
	}
}
