/*
 * Inflates the wifi_item3 layout once in the constructor and hands it out through getView. The
 * layout is not added to this LinearLayout itself, so callers must attach getView() to a
 * container.
 */
package com.seltarel.cloud.frame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.seltarel.cloud.R;

public class wifi_view3 extends LinearLayout{
    
	private LayoutInflater inflater;
	private Context context;
	private View view;
	
	public wifi_view3(Context c) {
		super(c);
		context = c;		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		view = inflater.inflate(R.layout.wifi_item3, null);

	}
	public View getView(){
		return view;
	}


}
