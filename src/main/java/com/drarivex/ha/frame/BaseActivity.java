/*
 * Gives subclasses typed access to the SharedClassApp application object and its CusPreference. It
 * also provides one lazily created progress dialog that callProgress shows and cancelProgress
 * dismisses.
 */
package com.drarivex.ha.frame;

import android.app.Activity;
import android.app.ProgressDialog;

import com.seltarel.cloud.CusPreference;
import com.seltarel.cloud.SharedClassApp;

/**
 * Base of the home-automation screens: the shared preferences, the application object and one
 * progress dialog.
 */
public class BaseActivity extends Activity {

	/**
	 * Created on the first callProgress and reused for every later show and dismiss.
	 */
	private ProgressDialog progress;

	public CusPreference getCp() {
		return getAvaApp().getAppPref();
	}

	public SharedClassApp getAvaApp() {
		return (SharedClassApp) getApplication();
	}

	public void callProgress() {
		// Later calls show the same dialog again with the same message.
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setMessage("Loading...");
		}
		progress.show();
	}

	/**
	 * May be called from a worker thread; the dialog posts its own dismissal to its thread.
	 */
	public void cancelProgress() {
		if (progress != null)
			progress.dismiss();
	}
}
