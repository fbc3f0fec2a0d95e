/*
 * Shows a list of strings in a ListView and lets the user mark one by tapping it. A tap stores the
 * position in selection and asks the adapter to redraw. MAdapter then paints the row at that
 * position red and every other row black. Callers read the choice with GetSelection and swap the
 * items with Refresh_Adapter.
 */
package com.seltarel.cloud.frame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltarel.cloud.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class wifi_view1 extends LinearLayout{

	private MAdapter adapter;
	private ArrayList<String> list_ary;
	private LayoutInflater inflater;
	private View view;
	private Context context;
	private ListView listview;
	/**
	 * -1 means nothing has been tapped yet, and GetSelection returns it unchanged until the first
	 * tap.
	 */
	private int selection = -1;
	
	@SuppressLint("InflateParams")
	public wifi_view1(Context c,ArrayList<String> array) {
		super(c);
		context = c;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		view = inflater.inflate(R.layout.wifi_item1, null);
		
		listview = (ListView)view.findViewById(R.id.listView1);
		
		list_ary = new ArrayList<String>();
		Log.v("WifiSetting", "ready new adapter");
		// The adapter is handed list_ary itself, so filling the list after construction still
		// reaches the adapter; notifyDataSetChanged makes the ListView reread it.
		adapter = new MAdapter(context,0, list_ary);
		list_ary.addAll(array);		
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,int position, long id) {
				Log.v("WifiSetting", "item down="+position);
				
				selection = position;
				adapter.notifyDataSetChanged();
			}
		});
		
	}
	public View getView(){
		return view;
	}
	
	/**
	 * Replaces the contents in place, keeping the list object the adapter reads. selection is kept
	 * as a position, so after a refresh it marks whatever item now sits there: position 2 stays
	 * red though a new string occupies it.
	 */
	public void Refresh_Adapter(ArrayList<String> array){
		list_ary.clear();
		list_ary.addAll(array);		
		adapter.notifyDataSetChanged();
	}
    
	public int GetSelection(){
		return selection;
	}
	
    public class MAdapter extends ArrayAdapter<String>{
    	
    	ViewHolder viewHolder;
    	private LayoutInflater inflater;	
		private ArrayList<String> ary;
		
    	public MAdapter(Context context, int textViewResourceId,ArrayList<String> arrayListItems)
    	{
    		super(context, textViewResourceId, arrayListItems);
    		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		ary = arrayListItems;
    	}
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		 
    		// A row is inflated only when the ListView has none to recycle. Its ViewHolder travels
    		// in the tag, so later calls skip findViewById.
    		if (convertView == null) 
    		{
    			  
    			convertView = inflater.inflate(R.layout.item, null);
    			viewHolder = new ViewHolder();
    			viewHolder.title = (TextView)convertView.findViewById(R.id.textView1);		
    			convertView.setTag(viewHolder);
    		     
    		}else{
    			viewHolder = (ViewHolder)convertView.getTag();
    		}
    		
    		// highlight the selected entry
    		if(position == selection)viewHolder.title.setTextColor(Color.RED);
    		else viewHolder.title.setTextColor(Color.BLACK);
			viewHolder.title.setText(ary.get(position));		
			return convertView;
    	    }
    	
    	private class ViewHolder { 
    		TextView title; 
    	} 
    }

}
