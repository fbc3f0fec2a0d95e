/*
 * Drives the home-automation screens under Robolectric against the ZWaveController on port 8580
 * that AppTestBase starts. Each test builds activities, clicks views and uses waitFor until
 * background fetches post their results to the main looper. The @Before method resets the
 * controller to five known nodes, so counts such as two control devices in Living hold in every
 * test. Helpers chain screens as a user would: launcher, then devices, or devicesOf for a direct
 * intent, and runOperation for an add or remove. Tests that start polling pause or stop it, so no
 * fetch thread runs into the next test.
 */
package com.drarivex.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivex.ha.frame.CmdEntity;
import com.drarivex.ha.frame.ServicePolling;
import com.drarivex.ha.gateway.ActivityGatewayControl;
import com.drarivex.ha.gateway.AlarmSettingActivity;
import com.drarivex.ha.gateway.DeviceOptActivity;
import com.drarivex.ha.node.ActivityNodeEdit;
import com.drarivex.ha.room.DeviceDetailActivity;
import com.drarivex.ha.room.DeviceListActivity;
import com.seltarel.cloud.AppTestBase;
import com.seltarel.cloud.HomeList;
import com.seltarel.cloud.R;
import com.seltarel.cloud.SharedClassApp;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ZWaveController;

/** The home-automation part against the stand-in controller. */
public class HomeAutomationTest extends AppTestBase {

	static SharedClassApp app() {
		return (SharedClassApp) RuntimeEnvironment.getApplication();
	}

	@Before
	public void nodes() {
		// Clearing first drops nodes that other tests added, such as 7 from the add operation and
		// 8 from the polling tests.
		controller.nodes.clear();
		// Living gets two switches, Lamp with battery 45 and Heater marked Dead, plus a sensor;
		// node 5 has no room and node 6 is in Kitchen, so each room filter has a known result.
		controller.addNode(2, "Lamp", "Smart Plug", "Binary Switch", "Living").battery = "45";
		controller.addNode(3, "Heater", "Relay", "Binary Switch", "Living").status = "Dead";
		// The empty name makes the list fall back to the product, which is why the monitor view
		// later shows "Door Sensor".
		controller.addNode(4, "", "Door Sensor", "Routing Binary Sensor", "Living").values.put("Sensor", "False");
		controller.addNode(5, "Fan", "Plug", "Binary Switch", "");
		controller.addNode(6, "Light", "Dimmer", "Multilevel Switch", "Kitchen");
		// Gives the image step a parent directory; failedImageDataIsNotCountedAsLoaded instead
		// puts a plain file at the path beneath it so that step fails.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
	}

	private static String label(ListView list, int position) {
		// A fresh row is built with no view to recycle, so the label reflects the adapter's
		// current data rather than what is on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.itemLbl)).getText().toString();
	}

	/** The launcher as its users start it: the image data is prepared first. */
	static ActivityMenuView launcher() {
		ActivityMenuView menu = Robolectric.buildActivity(ActivityMenuView.class).setup().get();
		// getNextStartedActivity consumes the intent, so later checks on the menu see only what
		// the following clicks start.
		Intent download = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityDownloadView.class.getName(), download.getComponent().getClassName());
		ActivityDownloadView prepare = Robolectric.buildActivity(ActivityDownloadView.class, download).setup().get();
		// The download screen finishes once the image data is ready, and only then does the app
		// report its images as loaded.
		waitFor(() -> prepare.isFinishing());
		return menu;
	}

	static Intent devices(ActivityMenuView menu) {
		menu.findViewById(R.id.menu_devices).performClick();
		// The list is started after a background fetch, so the intent is peeked without being
		// consumed until it appears, then taken.
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void menuPreparesImagesAndOpensEveryPart() {
		ActivityMenuView menu = launcher();
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertTrue(app().hasImgLoaded());
		// The image data yields four icons.
		assertEquals(4, app().getAppPref().getIcon_Image().size());

		Intent devices = devices(menu);
		assertEquals(DeviceListActivity.class.getName(), devices.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, String>> rooms = (ArrayList<HashMap<String, String>>) devices.getSerializableExtra("location");
		// Rooms are built from the nodes' locations in order of first appearance: Living from node
		// 2, then Kitchen from node 6, then a trailing entry.
		assertEquals(3, rooms.size());
		assertEquals("Living", rooms.get(0).get("location"));
		assertEquals("Kitchen", rooms.get(1).get("location"));
		// The entry with id -1 collects nodes without a room, such as node 5, Fan.
		assertEquals("-1", rooms.get(2).get("id"));
		// The first room becomes current, and is_no_room is false because a named room is
		// selected.
		assertEquals("Living", devices.getStringExtra("current_location"));
		assertFalse(devices.getBooleanExtra("is_no_room", true));

		menu.findViewById(R.id.menu_doorphone).performClick();
		assertEquals(HomeList.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.menu_gateway).performClick();
		assertEquals(ActivityGatewayControl.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.menu_alarm).performClick();
		assertEquals(AlarmSettingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// With images already loaded in the app object, a second menu starts no download screen at
		// all.
		assertNull(shadowOf(Robolectric.buildActivity(ActivityMenuView.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void failedImageDataIsNotCountedAsLoaded() throws Exception {
		// A plain file where the image data wants a directory makes preparation fail.
		File target = new File(Environment.getExternalStorageDirectory(), "Android/data/com.drarivex.ha");
		target.getParentFile().mkdirs();
		target.createNewFile();
		ActivityDownloadView prepare = Robolectric.buildActivity(ActivityDownloadView.class).setup().get();
		waitFor(() -> prepare.isFinishing());
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		// A failed preparation shows "Failed" and leaves the loaded flag false, so the next menu
		// would try again.
		assertFalse(app().hasImgLoaded());
		// Deleted so that later tests can prepare the images normally.
		target.delete();
	}

	/**
	 * Builds the same extras the menu sends, so a test can open the list without the launcher and
	 * its image step; each room's image key reuses its name.
	 */
	static Intent devicesOf(String room, boolean noRoom) {
		ArrayList<HashMap<String, String>> rooms = new ArrayList<HashMap<String, String>>();
		String[][] data = { { "1", "Living" }, { "2", "Kitchen" }, { "-1", "No room" } };
		for (String[] d : data) {
			HashMap<String, String> r = new HashMap<String, String>();
			r.put("id", d[0]);
			r.put("location", d[1]);
			r.put("image", d[1]);
			rooms.add(r);
		}
		return new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class)
				.putExtra("location", rooms).putExtra("current_location", room).putExtra("is_no_room", noRoom);
	}

	@Test
	public void deviceListShowsARoomsDevicesByType() {
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, devices(launcher())).setup();
		DeviceListActivity activity = c.get();
		ListView list = (ListView) activity.findViewById(R.id.deviceList);
		// The control view of Living shows only its switches, Lamp and Heater; node 4 is a sensor.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Lamp", label(list, 0));
		View lamp = list.getAdapter().getView(0, null, list);
		// Lamp's battery 45 shows as "45%" with the battery area visible and the dead label
		// hidden.
		assertEquals("45%", ((TextView) lamp.findViewById(R.id.batteryLbl)).getText().toString());
		assertEquals(View.VISIBLE, lamp.findViewById(R.id.batteryArea).getVisibility());
		assertEquals(View.INVISIBLE, lamp.findViewById(R.id.deadLbl).getVisibility());
		View heater = list.getAdapter().getView(1, null, list);
		// Heater is marked Dead, so the dead label shows and its battery area is hidden, since it
		// has no battery value.
		assertEquals(View.VISIBLE, heater.findViewById(R.id.deadLbl).getVisibility());
		assertEquals(View.INVISIBLE, heater.findViewById(R.id.batteryArea).getVisibility());
		// Without the ADMIN setting the edit button is gone; adminEditsANodesNameAndRoom sets it
		// to reach edit mode.
		assertEquals(View.GONE, activity.findViewById(R.id.editBtn).getVisibility());

		((RadioButton) activity.findViewById(R.id.monitorRadio)).setChecked(true);
		// The monitor radio switches the filter to sensors, and the list refetches until only node
		// 4 remains.
		waitFor(() -> list.getAdapter().getCount() == 1 && label(list, 0).equals("Door Sensor"));

		LinearLayout rooms = (LinearLayout) activity.findViewById(R.id.scrollview_room_layout);
		// One frame per room entry: Living, Kitchen and the no-room entry.
		assertEquals(3, rooms.getChildCount());
		assertNotNull(((BitmapDrawable) ((ImageButton) rooms.getChildAt(0).findViewById(R.id.room_frame_image)).getDrawable()).getBitmap());
		assertEquals("No room", ((TextView) rooms.getChildAt(2).findViewById(R.id.room_frame_name)).getText().toString());
		((RadioButton) activity.findViewById(R.id.ctrlRadio)).setChecked(true);
		// After switching back to control, choosing the no-room frame marks it selected and leaves
		// only Fan, node 5.
		rooms.getChildAt(2).findViewById(R.id.room_frame_image).performClick();
		assertTrue(rooms.getChildAt(2).findViewById(R.id.room_frame_image).isSelected());
		waitFor(() -> list.getAdapter().getCount() == 1 && label(list, 0).equals("Fan"));

		// A normal item click opens the detail screen, passing the node id as a string.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("5", detail.getStringExtra("nodeId"));
		// Pausing stops the list's polling, so no fetch continues into the next test.
		c.pause();
	}

	@Test
	public void unreachableControllerShowsTheErrorDialog() throws Exception {
		// LOCAL_USED sends requests straight to the configured address; nothing listens on port 1,
		// so every fetch fails.
		app().getSharedPreferences("SETTING", 0).edit().putBoolean("LOCAL_USED", true)
				.putString("CONTROLLER_IP", "127.0.0.1").putInt("CONTROLLER_PORT", 1).commit();
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, devicesOf("Living", false)).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "ERROR".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("Connecting to gateway failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The sleep lets later fetches fail as well; exactly one dialog other than a
		// ProgressDialog may be showing, so repeated failures must not stack error alerts.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && !(d instanceof ProgressDialog)).count());
		c.pause();
	}

	@Test
	public void pauseAndResumeDuringASlowFetchLeaveOnePollingThatPauseStops() throws Exception {
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, devicesOf("Living", false)).setup();
		ListView list = (ListView) c.get().findViewById(R.id.deviceList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		synchronized (controller) {
			Thread.sleep(1200); // the gateway holds the next fetch
			// The pause and resume happen while a fetch is still held, so the old polling's answer
			// arrives after a new polling has started.
			c.pause().resume();
		}
		controller.addNode(7, "Kettle", "Plug", "Binary Switch", "Living");
		// Reaching three rows shows that polling runs after the resume.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// After this pause node 8 must never appear; three rows means neither the old polling nor
		// a duplicate survived it.
		c.pause();
		Thread.sleep(300);
		controller.addNode(8, "Toaster", "Plug", "Binary Switch", "Living");
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void detailShowsTheNodesValues() {
		// Node 2 is Lamp: its status was never set, so it shows as Alive, and its only value is
		// the battery.
		DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
				new Intent().putExtra("nodeId", "2")).setup().get();
		TextView values = (TextView) detail.findViewById(R.id.detailValues);
		waitFor(() -> values.getText().length() > 0);
		assertEquals("Lamp", ((TextView) detail.findViewById(R.id.detailName)).getText().toString());
		assertEquals("Smart Plug", ((TextView) detail.findViewById(R.id.detailProduct)).getText().toString());
		assertEquals("Binary Switch", ((TextView) detail.findViewById(R.id.detailType)).getText().toString());
		assertEquals("Alive", ((TextView) detail.findViewById(R.id.detailStatus)).getText().toString());
		assertEquals("Battery Level: 45%", values.getText().toString());
	}

	@Test
	public void adminEditsANodesNameAndRoom() {
		// The ADMIN setting makes the edit button usable.
		app().getSharedPreferences("SETTING", 0).edit().putBoolean("ADMIN", true).commit();
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class, devicesOf("Living", false)).setup();
		DeviceListActivity activity = c.get();
		ListView list = (ListView) activity.findViewById(R.id.deviceList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// In edit mode an item click opens the node editor instead of the detail screen.
		activity.findViewById(R.id.editBtn).performClick();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityNodeEdit.class.getName(), edit.getComponent().getClassName());
		c.pause();

		ActivityNodeEdit editor = Robolectric.buildActivity(ActivityNodeEdit.class, edit).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.nodeNameEdit);
		assertEquals("Lamp", name.getText().toString());
		name.setText("Desk lamp");
		((Spinner) editor.findViewById(R.id.nodeRoomSpinner)).setSelection(1);
		// The save button has no id used here; it is the third child of the layout holding the
		// name field.
		View save = ((LinearLayout) name.getParent()).getChildAt(2);
		save.performClick();
		waitFor(() -> editor.isFinishing());
		// The save goes to the controller, whose nodes are keyed by id, so node 2 now carries the
		// new name and room.
		assertEquals("Desk lamp", controller.nodes.get(2).name);
		assertEquals("Kitchen", controller.nodes.get(2).location);

		c.resume();
		ActivityController<DeviceListActivity> kitchen = Robolectric.buildActivity(DeviceListActivity.class, devicesOf("Kitchen", false)).setup();
		ListView kitchenList = (ListView) kitchen.get().findViewById(R.id.deviceList);
		// Kitchen now holds the renamed lamp and Light, with Desk lamp listed first.
		waitFor(() -> kitchenList.getAdapter().getCount() == 2 && label(kitchenList, 0).equals("Desk lamp"));
		c.pause();
		kitchen.pause();
	}

	static String runOperation(String cmd) {
		ActivityGatewayControl gateway = Robolectric.buildActivity(ActivityGatewayControl.class).setup().get();
		// button1 starts an add and button2 a remove; the gateway passes the choice to the
		// operation screen as the cmd extra.
		gateway.findViewById(cmd.equals("add") ? R.id.button1 : R.id.button2).performClick();
		Intent intent = shadowOf(gateway).getNextStartedActivity();
		assertEquals(cmd, intent.getStringExtra("cmd"));
		// The gateway disables its buttons once an operation has started.
		assertFalse(gateway.findViewById(R.id.button1).isEnabled());
		DeviceOptActivity opt = Robolectric.buildActivity(DeviceOptActivity.class, intent).setup().get();
		TextView log = (TextView) opt.findViewById(R.id.msgView);
		// The operation screen polls the controller's log and shows it in msgView; the prompt to
		// press the button means the controller is waiting on the device.
		waitFor(() -> log.getText().toString().contains("Press the button"));
		return log.getText().toString();
	}

	static String resultDialog() {
		// Returns whatever alert is latest, so callers reset ShadowAlertDialog between operations.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addAndRemoveADeviceShowTheLogAndItsLastEntry() {
		runOperation("add");
		// The added node gets number 7, one past the five nodes set up in nodes().
		assertEquals("Command has completed successfully in Device No. 7", resultDialog());
		assertTrue(controller.nodes.containsKey(7));

		// Without the reset, resultDialog would return the add's dialog at once.
		ShadowAlertDialog.reset();
		runOperation("rm");
		assertEquals("Device No. 7 is removed successfully", resultDialog());
		assertFalse(controller.nodes.containsKey(7));
	}

	@Test
	public void leavingAnOperationStopsItsLogPolling() throws Exception {
		ActivityGatewayControl gateway = Robolectric.buildActivity(ActivityGatewayControl.class).setup().get();
		gateway.findViewById(R.id.button1).performClick();
		ActivityController<DeviceOptActivity> opt = Robolectric.buildActivity(DeviceOptActivity.class, shadowOf(gateway).getNextStartedActivity()).setup();
		TextView log = (TextView) opt.get().findViewById(R.id.msgView);
		waitFor(() -> log.getText().toString().contains("Press the button"));
		opt.get().onBackPressed();
		// Leaving and destroying the screen must stop its log polling, so after the sleep no
		// result dialog appears and no node 7 was added.
		opt.pause().stop().destroy();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(controller.nodes.containsKey(7));
		// Cancels the controller's pending add directly, so it cannot complete during a later
		// test.
		new URL("http://127.0.0.1:8580/admpost.html?fun=cancel").openStream().close();
	}

	@Test
	public void cancelStopsTheOperation() {
		ActivityGatewayControl gateway = Robolectric.buildActivity(ActivityGatewayControl.class).setup().get();
		gateway.findViewById(R.id.button1).performClick();
		DeviceOptActivity opt = Robolectric.buildActivity(DeviceOptActivity.class, shadowOf(gateway).getNextStartedActivity()).setup().get();
		TextView log = (TextView) opt.findViewById(R.id.msgView);
		waitFor(() -> log.getText().toString().contains("Press the button"));
		// The cancel button is the second child of the layout holding the log view.
		View cancel = ((LinearLayout) log.getParent()).getChildAt(1);
		cancel.performClick();
		// Cancel disables itself after one press, and the result dialog then shows the
		// controller's cancelled message.
		assertFalse(cancel.isEnabled());
		assertEquals("Command was cancelled", resultDialog());
		assertFalse(controller.nodes.containsKey(7));
	}

	@Test
	public void alarmSettingsSendOnlyWhatChanged() {
		// The nanoTime suffix gives an account with no alarm record on the controller from earlier
		// tests or runs.
		String acc = "ha" + System.nanoTime();
		app().getAppPref().setAcc(acc);
		app().setNeedPush(true);
		ActivityController<AlarmSettingActivity> c = Robolectric.buildActivity(AlarmSettingActivity.class).setup();
		CheckBox push = (CheckBox) c.get().findViewById(R.id.pushChkBox);
		CheckBox mail = (CheckBox) c.get().findViewById(R.id.mailChkBox);
		assertTrue(push.isChecked());
		assertFalse(mail.isChecked());
		mail.setChecked(true);
		// Pausing sends the settings; the wait ends once the app's mail flag turns on.
		c.pause();
		waitFor(() -> app().needMail());
		assertFalse(app().needPush());
		// The controller's record for the account has push unset and mail set.
		assertFalse(controller.alarmOf(acc)[0]);
		assertTrue(controller.alarmOf(acc)[1]);
	}

	@Test
	public void backgroundPollingKeepsNodesAndStateFreshUntilStopped() throws Exception {
		CmdEntity cmd = new CmdEntity();
		cmd.setCmd("node_detail.cgi");
		cmd.addParam(new BasicNameValuePair("type", "Control"));
		app().setPollingCmd(cmd);
		app().startPolling();
		// startPolling only requests the service; Robolectric does not run started services, so
		// the test creates ServicePolling itself.
		assertEquals(ServicePolling.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		ServicePolling service = Robolectric.buildService(ServicePolling.class).create().get();
		ArrayList<HashMap<String, Object>> nodes = new ArrayList<HashMap<String, Object>>();
		// The Control command returns the four switches, nodes 2, 3, 5 and 6; refreshNodesList
		// fills the list passed in.
		waitFor(() -> {
			app().refreshNodesList(nodes);
			return nodes.size() == 4;
		});
		// The state fields come from the same polling replies: idle, with no admin operation
		// active.
		assertEquals("idle", app().getControllerState());
		assertFalse(app().isActive());

		CmdEntity sensors = new CmdEntity();
		sensors.setCmd("node_detail.cgi");
		sensors.addParam(new BasicNameValuePair("type", "Sensor"));
		// Swapping the command while the service runs changes what the next fetch asks for,
		// without restarting the service.
		app().setPollingCmd(sensors);
		waitFor(() -> {
			app().refreshNodesList(nodes);
			return nodes.size() == 1 && "4".equals(nodes.get(0).get("id"));
		});

		// Both the stop request and the service's own onDestroy are needed here, since the service
		// was created by hand.
		app().stopPolling();
		service.onDestroy();
		Thread.sleep(300);
		// Node 8 would join the sensor list if polling still ran, so the list staying at one node
		// shows that polling stopped.
		controller.addNode(8, "Siren", "Alarm", "Alarm Sensor", "");
		Thread.sleep(1500);
		app().refreshNodesList(nodes);
		assertEquals(1, nodes.size());
	}
}
