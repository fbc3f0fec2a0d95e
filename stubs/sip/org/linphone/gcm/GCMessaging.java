/* Stand-in for push registration (not the real service): there is no push here. */
package org.linphone.gcm;

import android.content.Context;

public class GCMessaging {
	/** No push registration: always "". */
	public static String getRegistrationId(Context context) {
		return "";
	}
}
