/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.ui;

import android.content.Context;

/** An account's registration led: only the drawable it shows. */
public class LedPreference {
	private int ledResource;

	public LedPreference(Context context) {
	}

	public void setLed(int resource) {
		ledResource = resource;
	}

	public int getLed() {
		return ledResource;
	}
}
