/*
 * Wires four menu buttons to their screens and starts the download screen over the menu when the
 * application reports its images as not loaded. The device button first loads the node details
 * from the controller on a worker thread. It builds a room list from the nodes' distinct locations
 * and ends that list with a no-room entry. It then opens the device list on the UI thread. When
 * the load reports an error, the progress dialog is dismissed and an alert is shown instead.
 */
package com.drarivex.ha;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drarivex.ha.frame.BaseActivity;
import com.drarivex.ha.frame.CmdEntity;
import com.drarivex.ha.frame.ZWaveNode;
import com.drarivex.ha.gateway.ActivityGatewayControl;
import com.drarivex.ha.gateway.AlarmSettingActivity;
import com.drarivex.ha.room.DeviceListActivity;
import com.seltarel.cloud.HomeList;
import com.seltarel.cloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher: opens the door phones, the device list, the gateway control and the alarm
 * settings. The image data is prepared first when it is not loaded yet.
 */
public class ActivityMenuView extends BaseActivity implements View.OnClickListener {

	/**
	 * onClick tells the buttons apart by identity against these references.
	 */
	private View bt_doorphone, bt_devices, bt_gateway, bt_alarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		bt_doorphone = findViewById(R.id.menu_doorphone);
		bt_devices = findViewById(R.id.menu_devices);
		bt_gateway = findViewById(R.id.menu_gateway);
		bt_alarm = findViewById(R.id.menu_alarm);
		bt_doorphone.setOnClickListener(this);
		bt_devices.setOnClickListener(this);
		bt_gateway.setOnClickListener(this);
		bt_alarm.setOnClickListener(this);
		if (!getAvaApp().hasImgLoaded()) {
			startActivity(new Intent(this, ActivityDownloadView.class));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == bt_doorphone) {
			startActivity(new Intent(this, HomeList.class));
		} else if (v == bt_devices) {
			loadRooms();
		} else if (v == bt_gateway) {
			startActivity(new Intent(this, ActivityGatewayControl.class));
		} else if (v == bt_alarm) {
			startActivity(new Intent(this, AlarmSettingActivity.class));
		}
	}

	/**
	 * The rooms are the locations the controller's nodes report, plus the entry for devices
	 * without a room.
	 */
	private void loadRooms() {
		// Dismissed in openDeviceList on success or in the error path of run below.
		callProgress();
		CmdEntity cmd = new CmdEntity();
		cmd.setCmd("node_detail.cgi");
		// run executes on the new thread, so all view work inside this loader goes through
		// runOnUiThread.
		new Thread(new AbstractNodeInfoLoader(cmd, this, getCp()) {
			@Override
			public void onLoadCompleted(List<ZWaveNode> nodes) {
				final ArrayList<HashMap<String, String>> rooms = new ArrayList<HashMap<String, String>>();
				ArrayList<String> names = new ArrayList<String>();
				for (ZWaveNode node : nodes) {
					// Empty locations are skipped and repeats are dropped. Each id is the 1-based
					// order of first sighting: locations "Kitchen", "", "Hall", "Kitchen" give
					// Kitchen=1 and Hall=2.
					if (node.location.length() > 0 && !names.contains(node.location)) {
						names.add(node.location);
						rooms.add(room(String.valueOf(names.size()), node.location));
					}
				}
				// The no-room entry is always appended last; ActivityNodeEdit selects the last
				// entry for a node whose location is not in the list.
				rooms.add(room("-1", getString(R.string.no_room)));
				runOnUiThread(new Runnable() {
					public void run() {
						openDeviceList(rooms);
					}
				});
			}

			@Override
			public void run() {
				super.run();
				// An error is reported only when the loader recorded error detail during
				// super.run().
				if (getErrorDetail() != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							cancelProgress();
							new AlertDialog.Builder(ActivityMenuView.this).setTitle("ERROR")
									.setMessage("Connecting to gateway failed")
									.setPositiveButton("OK", null).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The "image" key is filled with the location text as well.
	 */
	private static HashMap<String, String> room(String id, String location) {
		HashMap<String, String> room = new HashMap<String, String>();
		room.put("id", id);
		room.put("location", location);
		room.put("image", location);
		return room;
	}

	private void openDeviceList(ArrayList<HashMap<String, String>> rooms) {
		cancelProgress();
		// rooms always holds at least the no-room entry, so index 0 exists. When no node has a
		// location, that entry comes first and is_no_room is true.
		HashMap<String, String> first = rooms.get(0);
		Intent intent = new Intent(this, DeviceListActivity.class);
		intent.putExtra("location", rooms);
		intent.putExtra("current_location", first.get("location"));
		intent.putExtra("is_no_room", first.get("id").equals("-1"));
		startActivity(intent);
	}
}
