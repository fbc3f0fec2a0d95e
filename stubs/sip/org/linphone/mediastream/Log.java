/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.mediastream;

public class Log {
	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects)
			sb.append(sb.length() > 0 ? " " : "").append(o);
		return sb.toString();
	}

	public static void v(Object... objects) {
		android.util.Log.v("Linphone", join(objects));
	}

	public static void d(Object... objects) {
		android.util.Log.d("Linphone", join(objects));
	}
}
