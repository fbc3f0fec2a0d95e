/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	/** Parses "sip:user@domain"; "sip:host" has an empty user, a bare name an empty domain. */
	public LinphoneAddress createLinphoneAddress(String uri) throws LinphoneCoreException {
		if (uri == null || uri.isEmpty())
			throw new LinphoneCoreException("empty address");
		boolean hasScheme = uri.startsWith("sip:");
		String rest = hasScheme ? uri.substring(4) : uri;
		int at = rest.indexOf('@');
		if (at >= 0)
			return new LinphoneAddress(rest.substring(0, at), rest.substring(at + 1));
		return hasScheme ? new LinphoneAddress("", rest) : new LinphoneAddress(rest, "");
	}
}
