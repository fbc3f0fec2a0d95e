/*
 * Tests the Wi-Fi setup wizard, WifiSetting, reached from menu item 3 of HomeList. The wizard
 * reads a unit's current settings over the LAN, or by joining the unit's own access point, or
 * falls back to defaults, and then sends the edited settings to the unit. openWizard makes an
 * owned unit, sets the Wi-Fi scan results the phone sees, builds the wizard and runs the LAN scan.
 * It then waits for the progress dialog to close. Each test then checks which page the wizard is
 * on and what settings it shows.
 */
package com.seltarel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudServer;
import standin.DoorPhone;

/** A unit's Wi-Fi setup. */
public class WifiSettingTest extends AppTestBase {

	static ScanResult network(String ssid) {
		// Only the SSID is set, since that is all the wizard reads from a scan result.
		ScanResult sr = new ScanResult();
		sr.SSID = ssid;
		return sr;
	}

	/** From the HomeList menu of the unit to the wizard's settings page. */
	static ActivityController<WifiSetting> openWizard(String mac, boolean onLan, String... networks) throws Exception {
		CloudServer.Unit u = cloud.addUnit(unique("CODE"), mac, "DP106", "5" + mac, "Door", new byte[0]);
		u.owner = loggedInUser();
		HomeList list = HomeListTest.openList(1, 0);
		HomeListTest.menu(list, 3);
		// Menu item 3 must be the Wi-Fi entry, or the wizard would not be the next started
		// activity.
		assertEquals("WiFi Settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getItem(3));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(WifiSetting.class.getName(), intent.getComponent().getClassName());
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		ScanResult[] results = new ScanResult[networks.length];
		for (int i = 0; i < networks.length; i++)
			results[i] = network(networks[i]);
		// The unit's access point is found by name. In these tests the name is "Door-" plus the
		// MAC's last five bytes in lower case, joined by dashes, so 00A1B2C3D4E6 gives
		// Door-a1-b2-c3-d4-e6.
		shadowOf(wifi).setScanResults(Arrays.asList(results));
		ActivityController<WifiSetting> wizard = Robolectric.buildActivity(WifiSetting.class, intent).setup();
		// Cleared so CallTest.broadcast matches only this scan's WiFi_Scan_Done.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		long start = System.currentTimeMillis();
		CallTest.runScan();
		waitFor(() -> CallTest.broadcast(ScanServer.WiFi_Scan_Done));
		// Real time is measured. Handling the scan results must not block the main thread for the
		// whole scan.
		assertTrue("the scan results held up the screen", System.currentTimeMillis() - start < 3000);
		// Runs the wizard's delayed steps, then waits until no progress dialog is showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestDialog().isShowing()));
		return wizard;
	}

	static Button field(WifiSetting wizard, int id) {
		return (Button) wizard.findViewById(id);
	}

	static void typeKey(WifiSetting wizard, String key) {
		field(wizard, R.id.bt_key).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.key_text)).setText(key);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void unitFoundOnTheLanGetsTheEditedSettings() throws Exception {
		DoorPhone.Unit lan = doorPhones.addUnit(unique("00A1B2C3D4").toUpperCase(), "DP106");
		WifiSetting wizard = openWizard(lan.mac, true, "Office", "Attic").get();
		assertEquals("HomeNet", field(wizard, R.id.bt_ssid).getText().toString());
		assertEquals("WPA2PSK", field(wizard, R.id.bt_auth).getText().toString());
		// The current key is shown masked, not in clear.
		assertEquals("********", field(wizard, R.id.bt_key).getText().toString());

		// An empty key is refused on Next, and the unit keeps its old key.
		typeKey(wizard, "");
		wizard.findViewById(R.id.next).performClick();
		assertEquals(wizard.getString(R.string.empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("oldkey12", lan.key);

		// The key has a space and an '&' so the test checks that such characters reach the unit
		// unchanged.
		typeKey(wizard, "new key&1");
		field(wizard, R.id.bt_ssid).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// With no unit answering for DP106, Next fails with the connection error and the wizard
		// stays on page 1.
		doorPhones.units.remove("DP106");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		wizard.findViewById(R.id.next).performClick();
		assertEquals(wizard.getString(R.string.con_error) + "|" + wizard.getString(R.string.con_try), AccountTest.nextAlert(shown));
		assertEquals(1, ((ViewPager) wizard.findViewById(R.id.ViewPager)).getCurrentItem());
		// With the unit back in place, the same Next succeeds and moves to page 2, labelled
		// Finish.
		doorPhones.units.put("DP106", lan);
		wizard.findViewById(R.id.next).performClick();
		waitFor(() -> ((TextView) wizard.findViewById(R.id.tnext)).getText().toString().equals(wizard.getString(R.string.finish)));
		assertEquals("Attic", lan.ssid);
		assertEquals("new key&1", lan.key);
		assertEquals(2, ((ViewPager) wizard.findViewById(R.id.ViewPager)).getCurrentItem());
	}

	@Test
	public void unitNotOnTheLanIsReachedThroughItsOwnAccessPoint() throws Exception {
		DoorPhone.Unit ap = doorPhones.addUnit(unique("00EEEE").toUpperCase(), "DP106");
		// doorPhones answers for DP106 with this unit, whose MAC differs from the wizard's. Only
		// the access-point path can read "ApNet" from it.
		ap.ssid = "ApNet";
		WifiSetting wizard = openWizard("00A1B2C3D4E6", false, "Other", "Door-a1-b2-c3-d4-e6").get();
		assertEquals(1, ((ViewPager) wizard.findViewById(R.id.ViewPager)).getCurrentItem());
		assertEquals("ApNet", field(wizard, R.id.bt_ssid).getText().toString());
	}

	@Test
	public void unreachableUnitFallsBackToDefaults() throws Exception {
		// No unit answers for DP106 by either path.
		doorPhones.units.remove("DP106");
		WifiSetting wizard = openWizard("00A1B2C3D4E7", false, "Door-a1-b2-c3-d4-e7").get();
		assertEquals(1, ((ViewPager) wizard.findViewById(R.id.ViewPager)).getCurrentItem());
		assertEquals("WPA2PSK", field(wizard, R.id.bt_auth).getText().toString());
		assertEquals("AES", field(wizard, R.id.bt_encry).getText().toString());
		// The defaults are WPA2PSK with AES and an empty key, and the wizard still opens the
		// settings page.
		assertEquals("", field(wizard, R.id.bt_key).getText().toString());
	}

	@Test
	public void leavingAtOnceStartsNoLateScan() {
		ActivityController<WifiSetting> wizard = Robolectric.buildActivity(WifiSetting.class,
				new Intent().putExtra("mac", "00A1B2C3D4EA").putExtra("model", "DP106")).setup();
		// Back is pressed before any scan has run, and the screen is destroyed at once.
		wizard.get().onBackPressed();
		wizard.pause().stop().destroy();
		// Five seconds of looper time covers any delayed scan start. No service stop is then
		// recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void wifiThatCannotBeSwitchedOnOpensNoSetup() {
		HomeListTest.unit("DP106", loggedInUser());
		HomeList list = HomeListTest.openList(1, 0);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// Wi-Fi is off and cannot be switched on, so the Wi-Fi menu item starts no setup screen.
		shadowOf(wifi).setWifiModifiable(false);
		HomeListTest.menu(list, 3);
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void missingAccessPointShowsTheErrorAndASecondSetupRuns() throws Exception {
		// No access point named for this unit is in the scan results.
		ActivityController<WifiSetting> first = openWizard("00A1B2C3D4E8", false, "Other");
		assertEquals("Could not connect to the Wi-Fi of DP106. Please check that it is on.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The wizard stays on page 0 and shows the error naming the model.
		assertEquals(0, ((ViewPager) first.get().findViewById(R.id.ViewPager)).getCurrentItem());
		first.pause().stop().destroy();

		// A later wizard for another unit, whose access point is present, reaches page 1. The
		// failed first run leaves nothing behind that blocks it.
		WifiSetting again = openWizard("00A1B2C3D4E9", false, "Door-a1-b2-c3-d4-e9").get();
		assertEquals(1, ((ViewPager) again.findViewById(R.id.ViewPager)).getCurrentItem());
	}
}
