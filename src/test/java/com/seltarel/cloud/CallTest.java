/*
 * Robolectric tests for the app's call paths: a LAN scan for door-phone units, a tap on the home
 * list that places a SIP call, and a "status_call" chat message that opens the ringing screen.
 * Units are registered on `cloud` and `doorPhones` from AppTestBase before any screen opens. The
 * helpers set connectivity, run the scan service and advance the paused main looper so delayed
 * work fires. The tests then check static flags on AppDelegate, the current Linphone call and the
 * activities HomeList starts. Those AppDelegate flags are static, so they carry state from one
 * screen to the next.
 */
package com.seltarel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.linphone.IncomingCallActivity;
import org.linphone.InCallActivity;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneChatMessage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import standin.CloudServer;
import standin.DoorPhone;

/** Calling a unit, an incoming call, the LAN scan. */
public class CallTest extends AppTestBase {

	@Before
	public void ringtone() {
		// Registers the raw ringtone's data source with a 1000 ms duration and no preparation
		// delay. Robolectric's shadow MediaPlayer refuses data sources that have no registered
		// info, so without this the ringing screen could not play its tone.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.seltarel.cloud/" + R.raw.oldphone_mono),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** A Wi-Fi-only device on Wi-Fi: it has no mobile network at all. */
	static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null entry means the app finds no mobile network at all, not one that is merely
		// disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Reported as available and connected, so a check on either the detailed state or the
		// plain state sees Wi-Fi up.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the scan service the app started: the units answer, then its 2 s window closes. */
	static void runScan() throws Exception {
		// create() runs the service's onCreate, which starts the scan.
		Robolectric.buildService(ScanServer.class).create();
		// Real time, because the units' replies arrive on background threads that the looper clock
		// does not drive.
		Thread.sleep(400);
		// The main looper is paused, so its clock is moved on by hand to fire the delayed task
		// that closes the scan window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Checks every broadcast the application has sent since the test began, because the shadow
	 * keeps the list rather than consuming it. A match can therefore come from an earlier scan
	 * unless the list is cleared first, as WifiSettingTest does.
	 */
	static boolean broadcast(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	static String remote() {
		// This fails if there is no current call, so callers first wait for a call or idle the
		// looper.
		return LinphoneManager.getLc().getCurrentCall().getRemoteAddress().asStringUriOnly();
	}

	@Test
	public void lanScanCollectsEveryUnitThatAnswers() throws Exception {
		DoorPhone.Unit a = doorPhones.addUnit(unique("00BB"), unique("DPA"));
		DoorPhone.Unit b = doorPhones.addUnit(unique("00BB"), unique("DPB"));
		runScan();
		waitFor(() -> broadcast(ScanServer.Scan_Done));
		// The app fills the list it is given. Each entry is keyed by MAC into an "ip:port:model"
		// string so the check does not depend on the order of the units.
		ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
		((SharedClassApp) RuntimeEnvironment.getApplication()).getDoorPhones(found);
		HashMap<String, String> byMac = new HashMap<String, String>();
		for (HashMap<String, String> dp : found)
			byMac.put(dp.get("MAC"), dp.get("IP") + ":" + dp.get("PORT") + ":" + dp.get("MODEL"));
		// Every answering unit is listed with the scan port, not a port of its own.
		assertEquals(a.ip + ":" + SCAN_PORT + ":" + a.model, byMac.get(a.mac));
		assertEquals(b.ip + ":" + SCAN_PORT + ":" + b.model, byMac.get(b.mac));
		// While AppDelegate.wifi_setting is false, a scan ends with Scan_Done only.
		assertFalse(broadcast(ScanServer.WiFi_Scan_Done));

		// With the flag set, the next scan also sends WiFi_Scan_Done and clears the flag again.
		AppDelegate.wifi_setting = true;
		runScan();
		waitFor(() -> broadcast(ScanServer.WiFi_Scan_Done));
		assertFalse(AppDelegate.wifi_setting);
	}

	static CloudServer.Unit ownedUnit(String mac) {
		// The SIP id is "5" followed by the MAC and the name is "Door " followed by the MAC. For
		// example, MAC 00CC1 gives SIP id 500CC1. The picture starts empty.
		CloudServer.Unit u = cloud.addUnit(unique("CODE"), mac, "DP106", "5" + mac, "Door " + mac, new byte[0]);
		// Ownership by the logged-in user puts the unit on the owned pager, ViewPager1.
		u.owner = loggedInUser();
		return u;
	}

	static void tapFirstUnit(HomeList list) {
		((ViewPager) list.findViewById(R.id.ViewPager1)).getChildAt(0).performClick();
	}

	@Test
	public void tapOnWifiCallsTheUnitFoundOnTheLanDirectly() throws Exception {
		DoorPhone.Unit lan = doorPhones.addUnit(unique("00CC"), unique("DPC"));
		CloudServer.Unit u = ownedUnit(lan.mac);
		onWifi();
		HomeList list = HomeListTest.openList(1, 0);
		tapFirstUnit(list);
		// OutCall is set at tap time, before any call exists. The call itself waits for the scan
		// to find the unit.
		assertTrue(AppDelegate.OutCall);
		runScan();
		waitFor(() -> LinphoneManager.getLc().getCurrentCall() != null);
		// On Wi-Fi the scan supplies the unit's LAN address, so the call goes straight to its IP
		// and not to its SIP id.
		assertEquals("sip:" + lan.ip, remote());
		assertTrue(AppDelegate.P2P_Mode);
		Intent screen = shadowOf(list).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(u.name, screen.getStringExtra("name"));

		InCallActivity call = Robolectric.buildActivity(InCallActivity.class, screen).setup().get();
		assertEquals(u.name, ((TextView) call.findViewById(android.R.id.title)).getText().toString());
		// button1 hangs up. It must leave no current call and clear InCalling.
		call.findViewById(android.R.id.button1).performClick();
		assertNull(LinphoneManager.getLc().getCurrentCall());
		assertFalse(AppDelegate.InCalling);

		u.picture = picture();
		IncomingCallActivity ring = ring(list, u);
		Thread.sleep(700); // past the picture loader's own delay: the caller is known only after the scan
		runScan();
		assertEquals(u.name, ((TextView) ring.findViewById(R.id.incoming_caller_number)).getText().toString());
		ImageView picture = (ImageView) ring.findViewById(R.id.incoming_picture);
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		// 40 is the width of the bitmap that picture() encodes, which shows the cloud's picture
		// was decoded and shown.
		assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void tapWithoutWifiCallsTheUnitsSipId() {
		CloudServer.Unit u = ownedUnit(unique("00DD"));
		HomeList list = HomeListTest.openList(1, 0);
		tapFirstUnit(list);
		// No onWifi() here, so no scan is awaited. Half a second of looper time is enough for the
		// call to be placed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Any '@' is dropped so the URI compares with "sip:" plus the unit's SIP id.
		assertEquals("sip:" + u.sipId, remote().replace("@", ""));
		assertFalse(AppDelegate.P2P_Mode);
		assertEquals(u.name, shadowOf(list).getNextStartedActivity().getStringExtra("name"));
	}

	/**
	 * A 40 x 30 PNG at full quality. Tests check only its width once the ringing screen has
	 * decoded it.
	 */
	static byte[] picture() {
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A "status_call" from the unit: the ringing screen, once the scan has run out. */
	static IncomingCallActivity ring(HomeList list, CloudServer.Unit u) {
		// The message comes from the unit's own SIP id, and that id is how the ringing screen
		// finds the unit's name and picture.
		LinphoneManager.getInstance().messageReceived(new LinphoneAddress(u.sipId, "127.0.0.1"),
				new LinphoneChatMessage(u.sipId, "status_call"));
		// Robolectric records the start but does not launch the activity, so the ringing screen is
		// built by hand from the recorded intent.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
		IncomingCallActivity ring = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
		// Lets the ringing screen's posted and delayed work run before callers inspect it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return ring;
	}

	@Test
	public void incomingCallRingsShowsTheUnitAndAcceptCallsIt() {
		CloudServer.Unit u = ownedUnit(unique("00EE"));
		u.picture = picture();
		ActivityController<HomeList> c = HomeListTest.listController(1, 0);
		HomeList list = c.get();
		IncomingCallActivity ring = ring(list, u);
		assertEquals(u.name, ((TextView) ring.findViewById(R.id.incoming_caller_number)).getText().toString());
		assertTrue(AppDelegate.Ring);
		ImageView picture = (ImageView) ring.findViewById(R.id.incoming_picture);
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		// Opening the door asks for confirmation first. The positive button sends a "doorunlock"
		// chat message to the unit.
		ring.findViewById(R.id.bt_open).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(HomeListTest.sent(u.sipId, "doorunlock"));

		// Accepting calls the unit back by its SIP id, closes the ringing screen and sets
		// InCalling.
		ring.findViewById(R.id.bt_accept).performClick();
		assertEquals(u.sipId, LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		assertTrue(ring.isFinishing());
		assertTrue(AppDelegate.InCalling);

		Intent screen = shadowOf(list).getNextStartedActivity();
		Robolectric.buildActivity(InCallActivity.class, screen).setup().get().findViewById(android.R.id.button1).performClick();
		// Resuming the list after the call ends must not start the ringing or in-call screen
		// again.
		c.pause().resume();
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void hangUpAndTimeoutEndTheRingAndDoNotDisturbShowsNothing() {
		CloudServer.Unit u = ownedUnit(unique("00FF"));
		ActivityController<HomeList> c = HomeListTest.listController(1, 0);
		HomeList list = c.get();
		IncomingCallActivity ring = ring(list, u);
		// Hanging up while ringing clears both Ring and ImCall and leaves no call.
		ring.findViewById(R.id.bt_hang_up).performClick();
		assertTrue(ring.isFinishing());
		assertFalse(AppDelegate.Ring || AppDelegate.ImCall);
		assertNull(LinphoneManager.getLc().getCurrentCall());

		IncomingCallActivity again = ring(list, u);
		// With no answer, 30 s of looper time is enough for the ringing screen to time out and
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(again.isFinishing());
		assertFalse(AppDelegate.Ring);

		// With do-not-disturb on, a "status_call" starts no screen at all.
		cp().setDisturb(true);
		LinphoneManager.getInstance().messageReceived(new LinphoneAddress(u.sipId, "127.0.0.1"),
				new LinphoneChatMessage(u.sipId, "status_call"));
		assertNull(shadowOf(list).getNextStartedActivity());
		cp().setDisturb(false);
		// Turning it off and resuming the list does not bring back the call that was dropped.
		c.pause().resume();
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aClosedRingScreenLeavesLaterCallsAlone() {
		CloudServer.Unit u = ownedUnit(unique("00AC"));
		HomeList list = HomeListTest.openList(1, 0);
		LinphoneManager.getInstance().messageReceived(new LinphoneAddress(u.sipId, "127.0.0.1"),
				new LinphoneChatMessage(u.sipId, "status_call"));
		ActivityController<IncomingCallActivity> ring = Robolectric.buildActivity(IncomingCallActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		ring.get().findViewById(R.id.bt_hang_up).performClick();
		// The ringing screen is fully destroyed before anything else happens.
		ring.pause().stop().destroy();

		tapFirstUnit(list);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing phone call after that screen is gone must not stop the SIP call placed by the
		// tap.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("sip:" + u.sipId, remote().replace("@", ""));
	}

	@Test
	public void pushCallFindsTheUnitsNameByMac() {
		CloudServer.Unit u = ownedUnit(unique("00AB"));
		// A push call carries the unit's MAC in lower case. HomeList acts on it as soon as it
		// opens, with no chat message.
		AppDelegate.PushCall = true;
		AppDelegate.Push_MAC = u.mac.toLowerCase();
		HomeList list = HomeListTest.openList(1, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(u.mac.toLowerCase(), intent.getStringExtra("Mac"));
		IncomingCallActivity ring = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The unit is stored with an upper-case MAC, so the name is found by a MAC match that
		// ignores case.
		assertEquals(u.name, ((TextView) ring.findViewById(R.id.incoming_caller_number)).getText().toString());
		// The lower-case MAC from the push is what is kept.
		assertEquals(u.mac.toLowerCase(), cp().getMac());
	}
}
