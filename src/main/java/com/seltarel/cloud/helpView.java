/*
 * Shows two help images chosen by the app's language string and closes when the button image is
 * tapped.
 */
package com.seltarel.cloud;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

public class helpView extends FragmentActivity {
	
	private ImageView img1, img2, button;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.help);
        img1 = (ImageView) findViewById(R.id.imageView1);
        img2 = (ImageView) findViewById(R.id.imageView2);
        button = (ImageView) findViewById(R.id.button);
        // When the lang resource is "zh" one pair of drawables is shown, and any other value gets
        // the other pair.
        if (getString(R.string.lang).equals("zh")){
        	img1.setImageDrawable(this.getResources().getDrawable(R.drawable.help2));
        	img2.setImageDrawable(this.getResources().getDrawable(R.drawable.help1));
        }else{
        	img1.setImageDrawable(this.getResources().getDrawable(R.drawable.help4));
        	img2.setImageDrawable(this.getResources().getDrawable(R.drawable.help3));
        }
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// Ends the activity, returning to the previous screen.
            	finish();
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();

    }
}
