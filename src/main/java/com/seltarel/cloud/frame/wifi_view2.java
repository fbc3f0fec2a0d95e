/*
 * Builds a Wi-Fi settings form of four buttons for SSID, authentication mode, encryption type and
 * key, each opening a dialog when tapped. The three choosers share one adapter over list_string,
 * which each tap clears and refills before showing its dialog, so the list matches the chooser
 * last opened. The real key lives in wifiKey, while bt_key shows it as asterisks or in plain text
 * depending on the checkbox. GetAllString reads the button texts and wifiKey into a query string.
 */
package com.seltarel.cloud.frame;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltarel.cloud.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class wifi_view2 extends LinearLayout implements CompoundButton.OnCheckedChangeListener{

	private LinearLayout layout_ad_set;
	private ImageView button_ad_set;
	/**
	 * ssid_array holds the network names offered by the SSID chooser; list_string is the scratch
	 * list behind mBuilderAdapter.
	 */
	private ArrayList<String> list_string,ssid_array;
	private LayoutInflater inflater;
	private Context context;
	private Button bt_ssid,bt_auth,bt_encry,bt_key;
	private View view;
	private BuilderAdapter mBuilderAdapter;
	private CheckBox cb;
	/**
	 * Plain key text; bt_key shows it unmasked only after the checkbox is checked.
	 */
	private String wifiKey="123";
		
	@SuppressLint("InflateParams")
	public wifi_view2(Context c,ArrayList<String> array,String def_ssid,
			String def_auth,String def_encry,String def_key) {
		super(c);
		context = c;		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		view = inflater.inflate(R.layout.wifi_item2, null);		

		list_string = new ArrayList<String>();
		ssid_array = new ArrayList<String>();
		ssid_array.addAll(array);
		
		mBuilderAdapter = new BuilderAdapter(context,0, list_string);
		
		bt_ssid = (Button)view.findViewById(R.id.bt_ssid);
		bt_auth = (Button)view.findViewById(R.id.bt_auth);
		bt_encry = (Button)view.findViewById(R.id.bt_encry);
		bt_key = (Button)view.findViewById(R.id.bt_key);
		cb = (CheckBox)view.findViewById(R.id.checkBox1);
		cb.setOnCheckedChangeListener(this);
	    
        layout_ad_set = (LinearLayout)view.findViewById(R.id.layout_ad_set);
        button_ad_set = (ImageView)view.findViewById(R.id.button_ad_set);
        
        bt_ssid.setText(def_ssid);
        bt_auth.setText(def_auth);
        bt_encry.setText(def_encry);
        wifiKey = def_key;
        String star="";
        // Masks the key with one asterisk per character, so a key of length 8 shows eight stars.
        // def_key must not be null, since its length is read.
        for(int i=0;i<def_key.length();i++)star=star+"*";
        bt_key.setText(star);
        
        bt_ssid.setOnClickListener(bt_down);
        bt_auth.setOnClickListener(bt_down);
        bt_encry.setOnClickListener(bt_down);
        bt_key.setOnClickListener(bt_down);
        button_ad_set.setOnClickListener(bt_down);
	}
	
	/**
	 * Refreshes the form with new defaults. The new SSID names appear only when the SSID chooser
	 * is next opened, because that tap copies ssid_array into list_string.
	 */
	public void SetString(ArrayList<String> array,String def_ssid,
			String def_auth,String def_encry,String def_key){
		
		ssid_array.clear();
		ssid_array.addAll(array);
		
        bt_ssid.setText(def_ssid);
        bt_auth.setText(def_auth);
        bt_encry.setText(def_encry);
        wifiKey = def_key;
        String star="";
        for(int i=0;i<def_key.length();i++)star=star+"*";
        bt_key.setText(star);
		
	}
	
	public View getView(){
		return view;
	}
	
    public String GetAllString(){
		String result;
		
		Log.v("VVV",""+bt_ssid.getText().toString());
		Log.v("VVV",""+bt_auth.getText().toString());
		Log.v("VVV",""+bt_encry.getText().toString());
		Log.v("VVV",""+bt_key.getText().toString().length());
		Log.v("VVV","wifiKey length="+wifiKey.length());
		
		// The key is checked through bt_key, whose text length equals wifiKey's length whether masked
		// or plain.
		if(bt_ssid.getText().length()>0&&bt_auth.getText().length()>0&&
				bt_encry.getText().length()>0&&bt_key.getText().toString().length()>0){
			
			String ssid = bt_ssid.getText().toString();
			String akey = wifiKey;
			
			try {
				// Only the SSID and key are URL-encoded, since they are free text; an SSID of My
				// Net becomes My+Net. If encoding throws, the unencoded values assigned above
				// remain.
				ssid = URLEncoder.encode(bt_ssid.getText().toString(),"utf-8");
				akey = URLEncoder.encode(wifiKey,"utf-8");
				Log.v("VVV","try");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.v("VVV","catch");
			}
			
			// For example, SSID Home, WPA2PSK, AES and key abc give
			// ssid=Home&amode=WPA2PSK&etype=AES&akey=abc.
			result="ssid="+ssid+"&amode="+bt_auth.getText()+
					"&etype="+bt_encry.getText()+"&akey="+akey;
			
		}
		else {
			Log.v("VVV","error");
			// Callers get the literal Error when any of the four fields is empty.
			result="Error";
		}
		return result;
	}
 
	/**
	 * Renders each string of list_string in the platform's simple one-line list row, reusing
	 * recycled rows through a ViewHolder tag.
	 */
	public class BuilderAdapter extends ArrayAdapter<String>{
	    	
		ViewHolder viewHolder;
		private LayoutInflater inflater;	
		private ArrayList<String> mode_ary;
			
	    public BuilderAdapter(Context context, int textViewResourceId,ArrayList<String> arrayListItems)
	    {
	    	super(context, textViewResourceId, arrayListItems);
	    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	mode_ary = arrayListItems;
	    }
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		 
	    		if (convertView == null) 
	    		{
	    			  
	    			convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
	    			viewHolder = new ViewHolder();
	    			viewHolder.title = (TextView)convertView.findViewById(android.R.id.text1);		
	    			convertView.setTag(viewHolder);
	    		     
	    		}else{
	    			viewHolder = (ViewHolder)convertView.getTag();
	    		}
	    		
	    		String mode = mode_ary.get(position);
							
				viewHolder.title.setText(mode);		
				return convertView;
	    	    }
	    	
	    	private class ViewHolder { 
	    		TextView title; 
	    	} 
	    
	}
	

	/**
	 * One listener serves all four buttons and the advanced-settings toggle, telling them apart by
	 * comparing the clicked view with the stored fields.
	 */
	private View.OnClickListener bt_down = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==bt_ssid){
				
				list_string.clear();
				list_string.addAll(ssid_array);
				mBuilderAdapter.notifyDataSetChanged();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setAdapter(mBuilderAdapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v("TAG","whick="+which);
						// Double quote marks are stripped, so a name stored as Home wrapped in
						// quotes is shown as Home on the button.
						bt_ssid.setText(list_string.get(which).replaceAll("\"",""));
						
					}
				});
				builder.create();
				builder.show();
				
			}
			else if(v==bt_auth){
				list_string.clear();			
				// The order matters, because the auth dialog's click handler picks an encryption
				// type by position: index 0, index 1, and the rest.
				list_string.add("OPEN");
				list_string.add("SHARED");
				list_string.add("WPAPSK");
				list_string.add("WPA2PSK");
				
				mBuilderAdapter.notifyDataSetChanged();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setAdapter(mBuilderAdapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v("TAG","whick="+which);
						// pick a default encryption matching the chosen auth mode
						if(which==0)bt_encry.setText("NONE");
						else if(which==1)bt_encry.setText("WEP");
						else bt_encry.setText("AES");
						
						bt_auth.setText(list_string.get(which));
					}
				});
				builder.create();
				builder.show();
			}
			else if(v==bt_encry){
                list_string.clear();			
                
                // Offers only the encryption types that fit the current auth text: OPEN gives
                // NONE, SHARED gives WEP, and any other text, including an unchosen default, gives
                // TKIP and AES.
                if(bt_auth.getText().equals("OPEN"))list_string.add("NONE");
				else if(bt_auth.getText().equals("SHARED"))list_string.add("WEP");
				else {
					list_string.add("TKIP");
					list_string.add("AES");
				}
				mBuilderAdapter.notifyDataSetChanged();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setAdapter(mBuilderAdapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v("TAG","whick="+which);
						bt_encry.setText(list_string.get(which));
					}
				});
				builder.create();
				builder.show();
			}
			else if(v==bt_key){
				View view = View.inflate(context, R.layout.key_input, null);
				final EditText key_text = (EditText)view.findViewById(R.id.key_text);
                
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.input_key));
				builder.setView(view);
				builder.setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// On OK the typed key replaces wifiKey and bt_key is redrawn as asterisks,
						// whatever the checkbox state. An empty entry clears the key, which makes
						// GetAllString return Error.
						wifiKey=key_text.getText().toString();
                        
						
						int star_count = key_text.getText().toString().length();
						String star="";
						for(int i=0;i<star_count;i++)star=star+"*";
						bt_key.setText(star);
						
						Log.v("VVV","wifiKey length="+wifiKey.length());
						
					}
				});
				// Cancel leaves both wifiKey and bt_key unchanged.
				builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show();
			}
			else {
				
				// Only button_ad_set reaches this branch. It toggles the advanced panel, and a
				// panel that is INVISIBLE counts as shown and is set to GONE.
				if(layout_ad_set.getVisibility()==View.GONE)
					layout_ad_set.setVisibility(View.VISIBLE);
				else 
					layout_ad_set.setVisibility(View.GONE);
				Log.v("WifiSetting", "layout_ad_set.getVisibility()="+layout_ad_set.getVisibility());

			}
		}
	};
	/**
	 * Checked shows wifiKey in plain text; unchecked redraws it as one asterisk per character.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    if(!isChecked){
	    	int star_count = wifiKey.length();
	    	String star="";
			for(int i=0;i<star_count;i++)star=star+"*";
			bt_key.setText(star);
			
	    }
	    else {  	
		  bt_key.setText(wifiKey);
		  Log.v("VVV","wifiKey length="+wifiKey.length());
	    }
			
	}
}
