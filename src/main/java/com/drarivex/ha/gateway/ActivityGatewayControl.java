/*
 * Screen whose two buttons each open DeviceOptActivity with a "cmd" extra of "add" or "rm",
 * disabling both on click so one tap starts one activity, then re-enabling them in onResume.
 */
package com.drarivex.ha.gateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.drarivex.ha.frame.BaseActivity;
import com.seltarel.cloud.R;

public class ActivityGatewayControl extends BaseActivity {
	private Button bt1, bt2, back;

	@Override
	protected void onResume()
	{
		super.onResume();
		// Undoes the disabling done in the click handler once this screen is shown again after
		// DeviceOptActivity returns.
		enableBtns(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.planetha_activity_gateway_control);
		
		bt1 = (Button) this.findViewById(R.id.button1);
		bt2 = (Button) this.findViewById(R.id.button2);
		back = (Button) this.findViewById(R.id.tab_back);
		bt1.setOnClickListener(button_down);
		bt2.setOnClickListener(button_down);
		back.setOnClickListener(button_down);
		back.setVisibility(View.GONE);
	}
	
	private View.OnClickListener button_down = new View.OnClickListener(){
		@Override
		public void onClick(final View v) {
			enableBtns(false);
			
			Intent intent = new Intent(ActivityGatewayControl.this, DeviceOptActivity.class);
			// Views are matched by identity, so any other view using this listener, such as back,
			// starts the activity with no cmd extra.
			if (v == bt1)
				intent.putExtra("cmd", "add");
			else if (v == bt2)
				intent.putExtra("cmd", "rm");
			
			ActivityGatewayControl.this.startActivity(intent);
		}
	};
	
	private void enableBtns(boolean bEnabled) {
		bt1.setEnabled(bEnabled);
		bt2.setEnabled(bEnabled);
	}	
}
