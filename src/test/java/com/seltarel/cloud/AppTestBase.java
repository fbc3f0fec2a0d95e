/*
 * Base class for the Robolectric tests. Before every test it starts CloudServer, ZWaveController
 * on port 8580 and DoorPhone on SCAN_PORT if they are not running yet, keeping them in static
 * fields for later tests. It then points AppDelegate's static addresses at the local host and
 * clears its static call flags and LinphoneManager, so that no state carries from one test into
 * the next. Helpers make unique names, reach the app's CusPreference, log a fresh account in,
 * press dialog buttons and wait on conditions while draining the main looper.
 */
package com.seltarel.cloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.CloudServer;
import standin.DoorPhone;
import standin.ZWaveController;

/**
 * Starts the stand-ins once and points the app's settings at them. Every test draws as the app
 * does (NATIVE): the stand-ins' fixed ports allow one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected static final int SCAN_PORT = 10001;
	protected static CloudServer cloud;
	protected static ZWaveController controller;
	protected static DoorPhone doorPhones;
	private static int counter;

	@Before
	public void pointAtStandins() throws Exception {
		// Created only once, since a second set would need the same fixed ports.
		if (cloud == null) {
			cloud = new CloudServer();
			controller = new ZWaveController(8580);
			doorPhones = new DoorPhone(SCAN_PORT);
		}
		// Restored before every test because tests such as loginErrors overwrite ServerAddress.
		AppDelegate.ServerAddress = cloud.address();
		AppDelegate.ScanAddress = "127.0.0.1";
		AppDelegate.ScanPort = SCAN_PORT;
		AppDelegate.WifiApAddress = "127.0.0.1";
		AppDelegate.wifi_setting = AppDelegate.AddFlag = AppDelegate.PushCall = AppDelegate.ImCall = false;
		AppDelegate.OutCall = AppDelegate.Ring = AppDelegate.InCalling = AppDelegate.P2P_Mode = false;
		AppDelegate.callhasbeenanswer = AppDelegate.ErrorCall = false;
		// Drops the previous test's Linphone core, so the SIP setup starts again from nothing.
		LinphoneManager.destroy();
	}

	protected static String unique(String prefix) {
		// The counter runs on across tests, so "login" gives login1, then login2; the server keeps
		// accounts, and a reused name would fail to register.
		return prefix + (++counter);
	}

	protected static CusPreference cp() {
		return ((SharedClassApp) RuntimeEnvironment.getApplication()).getAppPref();
	}

	/** Registers a new account on the cloud stand-in and stores it as logged in. */
	protected static String loggedInUser() {
		String acc = unique("user");
		// The server assigns the id; storing it with the account and the SIP flag makes the app
		// act as logged in without the login screen.
		String id = cloud.register(acc, "pw");
		cp().setAcc(acc);
		cp().setPwd("pw");
		cp().setId(id);
		cp().setSipAccHave(true);
		cp().setHelp(true);
		return acc;
	}

	/** Presses a dialog's button and runs what it posts. */
	protected static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The click only posts the dialog's handling, so idling the main looper runs it before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The 15-second deadline is measured from the first call; fail throws, which ends the
		// loop.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper is idled before each check, so results posted by background threads are
			// applied first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				// The 20 ms pause gives background threads time; an interrupt is rethrown
				// unchecked so the lambda-based callers need no throws clause.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
