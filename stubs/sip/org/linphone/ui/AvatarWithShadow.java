/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The caller's picture. */
public class AvatarWithShadow extends ImageView {
	public AvatarWithShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
