/*
 * Lists the devices of one room and one device type, and reloads the list once a second while the
 * screen is visible. Room buttons are built from the "location" list passed in the starting
 * intent. Picking a room or a device type builds a new gateway command in cmdEntity. A single
 * scheduler thread sends that command, parses the reply into a fresh nodeList and hands the list
 * to the UI thread for the adapter. onResume starts polling, onPause stops it and onDestroy ends
 * the thread; tapping a row opens the detail screen, or the edit screen when edit mode is on.
 */
package com.drarivex.ha.room;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drarivex.ha.frame.BaseActivity;
import com.drarivex.ha.frame.CmdEntity;
import com.drarivex.ha.frame.ZWaveNode;
import com.drarivex.ha.model.bean.NodeListItemBean;
import com.drarivex.ha.node.ActivityNodeEdit;
import com.drarivex.util.HttpCommunicator;
import com.drarivex.util.StringUtil;
import com.drarivex.util.XMLUtil;
import com.seltarel.cloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;

public class DeviceListActivity extends BaseActivity {
	/**
	 * Room records from the intent; each map is read by the keys "location", "image" and "id".
	 */
	private ArrayList<HashMap<String, String>> location;
	/**
	 * Set once room buttons exist so later resumes do not add them twice; with an empty location
	 * list it stays false and initScroll reruns on each resume, adding nothing.
	 */
	private boolean init_scroll;
	private LinearLayout roomContainer;
	private ArrayList<ImageButton> room_bt_ary;
	/**
	 * One thread, so polling ticks and the cancel task queued by cancelPolling run strictly one
	 * after another.
	 */
	private ScheduledExecutorService scheduler = 
			Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> pollingSchedule;
	private ListView deviceList;
	/**
	 * Null until updateCmd runs, and polling skips its ticks while it is null. It is written on
	 * the UI thread and read on the scheduler thread.
	 */
	private CmdEntity cmdEntity;
	private RadioGroup deviceTypeRadioGroup;
	/**
	 * Maps a radio button id to the "type" value sent to the gateway.
	 */
	private Map<Integer, String> deviceTypeMap = new HashMap<Integer, String>();
	private String currentLocationStr;
	private boolean isNoRoom;
	/**
	 * When on, a row tap opens the edit screen instead of details, and every row gets the edit
	 * background.
	 */
	private boolean editMode;
	/**
	 * Replaced as a whole on each successful poll and never changed in place.
	 */
	private List<NodeListItemBean> nodeList = new ArrayList<NodeListItemBean>();
	private String errorMsg;
	private AlertDialog msgBox;
	
	public DeviceListActivity(){
		room_bt_ary = new ArrayList<ImageButton>();
	}

	/**
	 * Called from the scheduler thread and from the adapter, so the dialog itself is built on the
	 * UI thread.
	 */
	private void showErrMsg() {
		cancelProgress();
		runOnUiThread(new Runnable() {
			public void run() {
				initMsgBox();
			}
		});
	}
	
	public void showDetail(NodeListItemBean b) {
		startActivity(new Intent(this, DeviceDetailActivity.class)
				.putExtra("nodeId", b.getNodeId()));
	}
	
	@SuppressWarnings("deprecation")
	private void initMsgBox() {
		// A failure that lasts shows one dialog, not one per polling tick.
		if (msgBox != null && msgBox.isShowing())
			return;
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("ERROR")
				.setMessage(errorMsg);
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		msgBox = ab.show();
	}
	
	/**
	 * Redraws the rows so initBg swaps backgrounds for the new mode.
	 */
	public void edit(View v) {
		editMode = !editMode;
		((ArrayAdapter<?>) deviceList.getAdapter()).notifyDataSetChanged();
	}
	
	public void exit(View v) {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Must run on the UI thread, since it changes the adapter. It also closes the progress
	 * indicator that updateCmd opened.
	 */
	private void refresh() {
		@SuppressWarnings("unchecked")
		ArrayAdapter<NodeListItemBean> adapter = 
				(ArrayAdapter<NodeListItemBean>) deviceList.getAdapter();
		adapter.clear();
		adapter.addAll(nodeList);
		adapter.notifyDataSetChanged();
		cancelProgress();
	}
	
	@Override
	protected void onPause() {
		// Polling stops before the screen leaves, so no fetch runs while it is hidden.
		cancelPolling();
		super.onPause();
	}

	private void cancelPolling() {
		// Cancellation is queued on the same single-thread scheduler, so it runs only between
		// polling ticks and cancel(true) never interrupts a fetch midway. It cancels the task of
		// this pause, not one that a later onResume has started meanwhile.
		final ScheduledFuture<?> schedule = pollingSchedule;
		pollingSchedule = null;
		scheduler.schedule(new Runnable() {
			public void run() {
				if (schedule != null) {
					schedule.cancel(true);
				}				
			}
		}, 0, TimeUnit.MILLISECONDS);
	}
	
	@Override
	protected void onDestroy() {
		// The scheduler thread ends with the screen.
		scheduler.shutdownNow();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!init_scroll)
			initScroll();
		// Runs on every resume to balance the cancel done in onPause.
		startPolling();
	}

	private void startPolling() {
		// Starts at once, then every 1000 ms. On one thread a slow fetch delays the next tick
		// rather than overlapping it.
		pollingSchedule = scheduler.scheduleAtFixedRate(
				new PollingRunner(), 0, 1000, TimeUnit.MILLISECONDS);
	}

	// Fetches the node details for the current command once per second and refreshes the list
	private class PollingRunner implements Runnable {

		public void run() {
			if (cmdEntity != null) {
				try {
					HttpCommunicator hc = 
							new HttpCommunicator(DeviceListActivity.this, getCp());
					String nodeDetail = 
							hc.getNodeDetail(cmdEntity);
					// An empty reply leaves the list and the progress indicator as they are.
					if (!StringUtil.isEmptyString(nodeDetail)) {
						List<Map<String, Object>> nodeDataList = 
								XMLUtil.getZWaveNodeData(nodeDetail, getAvaApp());
						// Each tick builds a fresh list and publishes it only when complete; refresh
						// copies whichever list is current into the adapter.
						List<NodeListItemBean> newList = new ArrayList<NodeListItemBean>();
						for (Map<String, Object> nd : nodeDataList) {
							newList.add(new NodeListItemBean(new ZWaveNode(nd)));
						}
						nodeList = newList;
						runOnUiThread(new Runnable() {
							public void run() {
								refresh();									
							}
						});
					}
				} catch (Exception e) {
					Log.e("Polling Error", e.getMessage(), e);
					errorMsg = "Connecting to gateway failed";
					showErrMsg();
				}
			}
		}
	}
	
	/**
	 * Keeps the chosen device type when the room changes. With nothing checked, or an unmapped id,
	 * cmdEntity stays as it was.
	 */
	private void updateCmd() {
		int currentType = deviceTypeRadioGroup.getCheckedRadioButtonId();
		if (deviceTypeMap.containsKey(currentType)) {
			updateCmd(deviceTypeMap.get(currentType));
		}
	}
	
	/**
	 * Adds one frame per room to roomContainer. The icon comes from the icon table entry whose
	 * "type" matches the room's "image", ignoring case. Its "Normal" path is split on "/", and the
	 * third part is loaded from the external location-image folder. For example, "a/b/kitchen.png"
	 * loads ".../image/location/kitchen.png". With fewer than three parts or no match, the
	 * layout's own image stays.
	 */
	private void initScroll() {
		room_bt_ary.clear();
		for (int i = 0; i < location.size(); i++) {
			HashMap<String, String> locationData = location.get(i);
			String loc = locationData.get("location");
			LayoutInflater inflater =  
					LayoutInflater.from(getApplicationContext());
			View view = inflater.inflate(
					R.layout.planetha_room_frame, null);
			ImageButton imgbt = (ImageButton) view
					.findViewById(R.id.room_frame_image);
			TextView name_text = (TextView) view
					.findViewById(R.id.room_frame_name);
			name_text.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			imgbt.setTag(i);
			imgbt.setOnClickListener(new RoomBtnListener(locationData));
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> image_array = getCp()
					.getIcon_Image();
			String path = Environment.getExternalStorageDirectory().toString()
					+ "/Android/data/com.drarivex.ha" + "/" + "image" + "/" + "location";
			Bitmap bitmap = null;
			String file_name = null;
			for (HashMap<String, String> map : image_array) {
				String lab = locationData.get("image");
				if (lab.equalsIgnoreCase(map.get("type"))) {
					file_name = map.get("Normal");
					break;
				}
			}
			if (file_name != null) {
				String[] name = file_name.split("/");
				if (name.length >= 3) {
					bitmap = BitmapFactory.decodeFile(path + "/" + name[2]);
					imgbt.setImageBitmap(bitmap);
				}
			}

			name_text.setText(loc);
			room_bt_ary.add(imgbt);
			roomContainer.addView(view);
			init_scroll = true;
		}
	}
	
	private class RoomBtnListener implements View.OnClickListener {
		private Map<String, String> locationData;
		
		public RoomBtnListener(Map<String, String> locationData) {
			this.locationData = locationData;
		}
		
		/**
		 * Clears every room button first, so only the tapped one shows as selected.
		 */
		public void onClick(View v) {
			for (ImageButton imgBtn : room_bt_ary) {
				imgBtn.setSelected(false);
			}
			v.setSelected(true);
			// A missing id or id "-1" stands for devices without a room
			if (locationData.containsKey("id") && !locationData.get("id").equals("-1")) {
				isNoRoom = false;
				currentLocationStr = locationData.get("location");
			} else {
				isNoRoom = true;
				currentLocationStr = "";
			}
			// Rebuilds the command with the new room and the currently checked type.
			updateCmd();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLocationData();
		setContentView(R.layout.activity_device_list);
		initDeviceList();
		roomContainer = (LinearLayout) findViewById(R.id.scrollview_room_layout);
		initRadioBtns();
		updateCmd();
		checkEditPermission();
	}

	private void checkEditPermission() {
		// Only admin users see the edit button.
		int i = getCp().isAdminUser() ? View.VISIBLE : View.GONE;
		findViewById(R.id.editBtn).setVisibility(i);
	}

	private void initDeviceList() {
		deviceList = (ListView) findViewById(R.id.deviceList);
		// The adapter starts empty; refresh fills it from nodeList.
		deviceList.setAdapter(new DeviceListAdapter(this, 
				R.layout.device_item, 
				R.id.itemLbl));
		deviceList.setOnItemClickListener(new DeviceItemClickListener());
	}

	@SuppressWarnings("unchecked")
	private void initLocationData() {
		Bundle bundle = getIntent().getExtras();
		location = (ArrayList<HashMap<String, String>>) 
				bundle.getSerializable("location");
		currentLocationStr = bundle.getString("current_location");
		isNoRoom = bundle.getBoolean("is_no_room");
	}

	private class DeviceItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			NodeListItemBean b = (NodeListItemBean) parent.getItemAtPosition(position);
			if (editMode) {
				editNode(b);
			} else {
				showDetail(b);
			}
		}
	}
	
	private class DeviceListAdapter extends ArrayAdapter<NodeListItemBean> {

		public DeviceListAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter inflates device_item and sets itemLbl; the lines below then restyle
			// the row and set its label from the item.
			View view = super.getView(position, convertView, parent);
			if (view == null) {
				Log.e("Adapter error", "Cannot initiate list item!");
			} else {
				NodeListItemBean item = getItem(position);
				initBg(view, item);
				initDeviceNameLbl(view, item);
				initDeadStatus(view, item);
				initBatteryDisplay(view, item);
				
			}
			return view;
		}
		
		private void initBatteryDisplay(View view, NodeListItemBean item) {
			// A failure while filling the battery area is logged and shown in the error dialog,
			// with a message chosen by the kind of exception.
			if (item.hasBatteryValue()) {
				try {
					((TextView) view.findViewById(R.id.batteryLbl)).setText(item.getBatteryStrValue());
					((ImageView) view.findViewById(R.id.batteryIcon)).setImageResource(item.getBatteryIconID());
					view.findViewById(R.id.batteryArea).setVisibility(View.VISIBLE);
				} catch (NullPointerException e) {
					errorMsg = "Node ID [" + item.getNodeId() + "] has no battery values.";
					Log.e("initBatteryDisplay", errorMsg);
					showErrMsg();
				} catch (NumberFormatException e) {
					errorMsg = "Incorrect value [" + item.getBatteryValue() + "]\r\n Node ID ["
							+ item.getNodeId() + "]";
					Log.e("initBatteryDisplay", errorMsg);
					showErrMsg();
				} catch (Exception e) {
					errorMsg = "Unknown error, node ID [" + item.getNodeId() + "]";
					Log.e("initBatteryDisplay", errorMsg);
					showErrMsg();
				}
			} else {
				// INVISIBLE rather than GONE keeps the area's space, so rows without a battery
				// keep the same layout.
				view.findViewById(R.id.batteryArea).setVisibility(View.INVISIBLE);
			}
		}

		private void initBg(View view, NodeListItemBean item) {
			// In edit mode all rows share one background; otherwise each item supplies its own.
			view.setBackgroundResource(editMode? R.drawable.node_edit_mode_bg 
					: item.getItemBgId());
		}

		private void initDeadStatus(View view, NodeListItemBean item) {
			int i = item.isDead() ? View.VISIBLE : View.INVISIBLE;
			view.findViewById(R.id.deadLbl).setVisibility(i);
			view.findViewById(R.id.deadStatusImg).setVisibility(i);
		}

		private void initDeviceNameLbl(View view, NodeListItemBean item) {
			((TextView) view.findViewById(R.id.itemLbl)).setText(item.getDeviceLbl());
		}
	}

	/**
	 * Builds node_detail.cgi with "type" plus either no_location=true or the room name. For
	 * example, Control in room "Kitchen" sends type=Control and location=Kitchen. The next poll
	 * tick uses it, and the progress indicator stays up until refresh or an error closes it.
	 */
	private void updateCmd(String type) {
		cmdEntity = new CmdEntity();
		cmdEntity.setCmd("node_detail.cgi");
		cmdEntity.addParam(new BasicNameValuePair("type", type));
		if (isNoRoom) {
			cmdEntity.addParam(new BasicNameValuePair("no_location", "true"));
		} else {
			cmdEntity.addParam(new BasicNameValuePair("location", currentLocationStr));
		}
		callProgress();
	}
	
	private void initRadioBtns() {
		initDeviceTypeData();
		deviceTypeRadioGroup = (RadioGroup) findViewById(R.id.deviceTypeRadioGroup);
		// Changing the type rebuilds the command right away with the current room.
		deviceTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (deviceTypeMap.containsKey(checkedId)) {
					updateCmd(deviceTypeMap.get(checkedId));
				}				
			}
		});
	}

	private void initDeviceTypeData() {
		deviceTypeMap.put(R.id.ctrlRadio, "Control");
		deviceTypeMap.put(R.id.monitorRadio, "Sensor");
	}
	
	private void editNode(NodeListItemBean b) {
		// Edit mode ends so the list is back in normal mode on return. The node is handed over
		// through the application object, and the room list goes along as an extra.
		editMode = false;
		getAvaApp().setZWaveNode(b.getNode());
		Intent it = new Intent(this, ActivityNodeEdit.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("location", location);
		it.putExtras(bundle);
		startActivity(it);
	}
}
