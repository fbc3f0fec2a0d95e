/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class LinphoneUtils {
	/** Wi-Fi and other non-mobile connections count as high bandwidth. */
	public static boolean isHightBandwidthConnection(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Any mobile connection counts as low bandwidth here; the real helper also counts fast
		// mobile types as high.
		return info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_MOBILE;
	}
}
