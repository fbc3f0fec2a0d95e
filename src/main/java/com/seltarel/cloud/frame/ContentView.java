/*
 * Wraps one inflated list_item row: the constructor looks up the row's name, MAC, image and
 * settings-button views, and the setters write into them or attach click listeners. The inflated
 * row is not added to this LinearLayout, so callers place getView() in their own container.
 */
package com.seltarel.cloud.frame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltarel.cloud.R;

public class ContentView extends LinearLayout{
	
	private Context context;
	private LayoutInflater inflater;
	private View view;
	private TextView name,mac;
	private ImageView image;
	private ImageButton setting;
	private LinearLayout layout,layout1;
	
	@SuppressLint("InflateParams")
	public ContentView(Context c,int index) {
		super(c);
		context = c;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.list_item, null);
		
		name = (TextView)view.findViewById(R.id.textView1);
		mac = (TextView)view.findViewById(R.id.textView2);
		image = (ImageView)view.findViewById(R.id.imageView1);
		setting = (ImageButton)view.findViewById(R.id.imageButton1);
		layout = (LinearLayout)view.findViewById(R.id.LinearLayout);
		layout1 = (LinearLayout)view.findViewById(R.id.LinearLayout1);
		// The row and its settings button carry the same index as their tag, so one listener
		// shared by many rows can read getTag() to tell which row was clicked.
		view.setTag(index);
		setting.setTag(index);
		
	}
	public View getView(){
		return view;
	}
	public void SetImage(Drawable dr){
		image.setImageDrawable(dr);
	}
	public void SetName(String nn){
		name.setText(nn);
	}
	public void SetMac(String mm){
		mac.setText(mm);
	}
	public void SetlayoutDown(OnClickListener cc){
		layout.setOnClickListener(cc);
	}
	public void SetButtonHidden(boolean flag){
		// INVISIBLE keeps the button's space in the row, unlike GONE.
		if(flag)setting.setVisibility(View.INVISIBLE);
		else setting.setVisibility(View.VISIBLE);
		
	}
	public void SetButtonDown(OnClickListener cc){
		setting.setOnClickListener(cc);
	}
	public void SetNoView(){
		// Collapses the second line and centers the name, for a row that shows only a title.
		layout1.setVisibility(View.GONE);
		mac.setVisibility(View.GONE);
		name.setGravity(Gravity.CENTER);
		
	}
}
