/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;

/** A plain call screen: the "name" extra and a hang-up button that ends the current call. */
public class InCallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView name = new TextView(this);
		name.setId(android.R.id.title);
		name.setText(getIntent().getStringExtra("name"));
		name.setTextSize(28);
		Button hangUp = new Button(this);
		hangUp.setId(android.R.id.button1);
		hangUp.setText("Hang up");
		hangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
				if (call != null)
					LinphoneManager.getLc().terminateCall(call);
				finish();
			}
		});
		layout.addView(name);
		layout.addView(hangUp);
		setContentView(layout);
	}
}
