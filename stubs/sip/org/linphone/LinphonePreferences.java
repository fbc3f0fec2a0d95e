/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Call settings in memory; the accounts are the core's proxy configs.
 */
public class LinphonePreferences {
	private static final LinphonePreferences INSTANCE = new LinphonePreferences();
	private final Map<String, Object> values = new HashMap<String, Object>();

	public static LinphonePreferences instance() {
		return INSTANCE;
	}

	private boolean flag(String key) {
		return Boolean.TRUE.equals(values.get(key));
	}

	public void enableVideo(boolean enabled) {
		values.put("video", enabled);
	}

	public void setInitiateVideoCall(boolean enabled) {
		values.put("initiateVideo", enabled);
	}

	public void setAutomaticallyAcceptVideoRequests(boolean enabled) {
		values.put("acceptVideo", enabled);
	}

	public boolean shouldAutomaticallyAcceptVideoRequests() {
		return flag("acceptVideo");
	}

	public void setEchoCancellation(boolean enabled) {
		values.put("echoCancellation", enabled);
	}

	public void useRandomPort(boolean enabled) {
		values.put("randomPort", enabled);
	}

	public void setStunServer(String server) {
		values.put("stun", server);
	}

	public void setIceEnabled(boolean enabled) {
		values.put("ice", enabled);
	}

	public void setPushNotificationEnabled(boolean enabled) {
		values.put("push", enabled);
	}

	public boolean isPushNotificationEnabled() {
		return flag("push");
	}

	public String getPushNotificationRegistrationID() {
		return (String) values.get("pushId");
	}

	public int getDefaultAccountIndex() {
		return 0;
	}

	public int getAccountCount() {
		return LinphoneManager.getLc().getProxyConfigList().length;
	}

	private LinphoneAddress account(int index) {
		try {
			return org.linphone.core.LinphoneCoreFactory.instance()
					.createLinphoneAddress(LinphoneManager.getLc().getProxyConfigList()[index].getIdentity());
		} catch (LinphoneCoreException e) {
			return new LinphoneAddress("", "");
		}
	}

	public String getAccountUsername(int index) {
		return account(index).getUserName();
	}

	public String getAccountDomain(int index) {
		return account(index).getDomain();
	}

	public void setAccountTransport(int index, String transport) {
		values.put("transport" + index, transport);
	}

	/** Saves an account as a proxy config; it registers when it has a user name and a domain. */
	public static class AccountBuilder {
		private final LinphoneCore core;
		private String username = "", domain = "", password = "";

		public AccountBuilder(LinphoneCore core) {
			this.core = core;
		}

		public AccountBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		public AccountBuilder setDomain(String domain) {
			this.domain = domain;
			return this;
		}

		public AccountBuilder setPassword(String password) {
			this.password = password;
			return this;
		}

		public AccountBuilder setProxy(String proxy) {
			return this;
		}

		public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
			return this;
		}

		public AccountBuilder setExpires(String expires) {
			return this;
		}

		public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
			return this;
		}

		public AccountBuilder setContactParameters(String parameters) {
			return this;
		}

		public void saveNewAccount() throws LinphoneCoreException {
			if (username.isEmpty() || domain.isEmpty())
				throw new LinphoneCoreException("an account needs a user name and a domain");
			core.addProxyConfig(new LinphoneProxyConfig("sip:" + username + "@" + domain,
					password.isEmpty() ? LinphoneCore.RegistrationState.RegistrationFailed
							: LinphoneCore.RegistrationState.RegistrationOk));
		}
	}
}
