/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The engine runs in process here, so no service is started and instance() is null. */
public class LinphoneService extends Service {
	private static LinphoneService instance;

	public static LinphoneService instance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
