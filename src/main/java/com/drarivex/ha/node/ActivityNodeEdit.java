/*
 * Fills a name field and a room spinner from the node in SharedClassApp and the room list passed
 * by the caller. Save builds a "setnode" form with the node id, name and chosen location. Through
 * the server, that form also carries the controller's MAC and account. It posts the form to
 * admpost.html on a background task and closes the screen when the task ends.
 */
package com.drarivex.ha.node;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.drarivex.ha.frame.BaseActivity;
import com.drarivex.ha.frame.SendHttpCommand;
import com.drarivex.ha.frame.ZWaveNode;
import com.seltarel.cloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Edits the name and room of the node SharedClassApp holds; the rooms come in the "location"
 * extra. Save sends them to the controller and closes the screen.
 */
public class ActivityNodeEdit extends BaseActivity {

	private ZWaveNode node;
	private ArrayList<HashMap<String, String>> location;
	private EditText nameEdit;
	private Spinner roomSpinner;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_node_edit);
		// This reads the node the application holds at the moment the screen is created.
		node = getAvaApp().getZWaveNode();
		// Maps with "id" and "location" keys, as ActivityMenuView builds them, with the no-room
		// entry last.
		location = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("location");

		nameEdit = (EditText) findViewById(R.id.nodeNameEdit);
		nameEdit.setText(node.name);
		ArrayList<String> rooms = new ArrayList<String>();
		// Spinner positions follow list indices, which is how save looks up the chosen map by
		// selected position.
		for (HashMap<String, String> room : location) {
			rooms.add(room.get("location"));
		}
		roomSpinner = (Spinner) findViewById(R.id.nodeRoomSpinner);
		roomSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rooms));
		// A node without a room selects the last entry, the one for devices without a room.
		int current = rooms.indexOf(node.location);
		roomSpinner.setSelection(current < 0 ? rooms.size() - 1 : current);
	}

	public void save(View v) {
		// Disabling the button stops a second tap from sending the form twice; the button stays
		// disabled because the screen finishes afterwards.
		v.setEnabled(false);
		HashMap<String, String> room = location.get(roomSpinner.getSelectedItemPosition());
		final Map<String, String> map = new HashMap<String, String>();
		map.put("fun", "setnode");
		map.put("node", node.id);
		map.put("name", nameEdit.getText().toString());
		// The entry for devices without a room clears the node's location.
		map.put("location", room.get("id").equals("-1") ? "" : room.get("location"));
		// Locally the account goes as HTTP credentials through SendHttpCommand; through the server
		// it travels in these form fields.
		if (!getCp().isLocalUsed()) {
			map.put("mac", getCp().getControllerMAC());
			map.put("username", getCp().getControllerAcc());
			map.put("userpwd", getCp().getControllerPwd());
			map.put("tunnelid", "0");
		}
		String urlPattern = getCp().isLocalUsed() ? getString(R.string.local_url_syntax) : getString(R.string.server_url_syntax);
		String controllerIP = getCp().isLocalUsed() ? getCp().getControllerIP() : getString(R.string.server_ip);
		String port = getCp().isLocalUsed() ? String.valueOf(getCp().getControllerPort()) : getString(R.string.server_port);
		// The chosen pattern is filled with host then port, and the page name is appended to the
		// result.
		final String urlStr = String.format(urlPattern, controllerIP, port) + "admpost.html";

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The returned body is ignored, so the screen closes the same way after a failed
				// send.
				SendHttpCommand.send(urlStr, map, getCp().getControllerAcc(), getCp().getControllerPwd(), getCp().isLocalUsed());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the UI thread after the background send.
				finish();
			}
		}.execute();
	}
}
