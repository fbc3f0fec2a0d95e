/*
 * Exercises login, registration, password recovery and settings through DoorGuardRLView and
 * DGSetting against the CloudServer that AppTestBase starts. Each test makes its own account with
 * unique, so records the server keeps from other tests never collide. A test fills the fields with
 * start, clicks, and reads the outcome from nextAlert, given the previously shown alert so a stale
 * one is skipped. Results are then checked in CusPreference via cp() and, for login, in
 * LinphoneManager's proxy configuration.
 */
package com.seltarel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Log in, register, forgotten password, settings. */
public class AccountTest extends AppTestBase {

	private DoorGuardRLView start(String acc, String pwd) {
		// Only fills the fields; each test chooses which button to click.
		DoorGuardRLView activity = Robolectric.buildActivity(DoorGuardRLView.class).setup().get();
		((EditText) activity.findViewById(R.id.edit_acc)).setText(acc);
		((EditText) activity.findViewById(R.id.edit_pwd)).setText(pwd);
		return activity;
	}

	/** Waits for an alert other than the one given and returns "title|message". */
	static String nextAlert(AlertDialog before) {
		// ProgressDialog extends AlertDialog, so the progress shown while a request runs would
		// otherwise count as the answer; passing null accepts the first real alert.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void loginStoresSipAccountAndOpensHomeList() {
		String acc = unique("login");
		String id = cloud.register(acc, "secret");
		DoorGuardRLView activity = start(acc, "secret");
		activity.findViewById(R.id.bt_login).performClick();
		waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeList.class.getName(), next.getComponent().getClassName());
		assertEquals(acc, cp().getAcc());
		assertEquals(id, cp().getId());
		// The SIP id is "8" followed by the server's account id, and the proxy identity uses it at
		// the loopback host.
		assertEquals("8" + id, cp().getSipId());
		assertTrue(cp().getSipAccHave());
		assertEquals("sip:8" + id + "@127.0.0.1", LinphoneManager.getLc().getProxyConfigList()[0].getIdentity());
		// No log message may contain the stored SIP password.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains(cp().getSipPwd()));
	}

	@Test
	public void httpConnectEncodesGetValuesAndServesASecondRequest() {
		String acc = unique("conn");
		// The password's space and ampersand must be encoded for the GET login to match.
		cloud.register(acc, "p w&1");
		HttpConnect conn = new HttpConnect(RuntimeEnvironment.getApplication());
		String[] login = { AppDelegate.GetLoginApi(), "userAcc", acc, "userPwd", "p w&1" };
		// One HttpConnect serves both requests, and both methods must return the same success code
		// for these credentials.
		assertTrue(conn.getResponse(HttpConnect.Method.GET, login, 5000).contains("C_ERx0000"));
		assertTrue(conn.getResponse(HttpConnect.Method.POST, login, 5000).contains("C_ERx0000"));
	}

	@Test
	public void loginErrors() {
		// An empty account is rejected locally before any request, with the error_accpwd text.
		DoorGuardRLView activity = start("", "x");
		activity.findViewById(R.id.bt_login).performClick();
		assertEquals("Error|" + activity.getString(R.string.error_accpwd), nextAlert(null));

		String acc = unique("login");
		cloud.register(acc, "secret");
		// The alert already shown is kept, so nextAlert waits for a newer one.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		activity = start(acc, "wrong");
		activity.findViewById(R.id.bt_login).performClick();
		assertEquals("Login failed|The account or the password is wrong.", nextAlert(shown));
		// A failed login leaves no SIP account stored.
		assertFalse(cp().getSipAccHave());

		// Nothing listens on port 1, so the login shows the connection error; AppTestBase restores
		// ServerAddress before the next test.
		AppDelegate.ServerAddress = "http://127.0.0.1:1/Qualia/";
		shown = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.bt_login).performClick();
		assertEquals(activity.getString(R.string.con_error) + "|" + activity.getString(R.string.con_try), nextAlert(shown));
	}

	@Test
	public void registerThenBackInLoginModeWithTheNewAccount() {
		DoorGuardRLView activity = start("", "");
		activity.findViewById(R.id.bt_register).performClick();
		// The register button switches the screen to register mode, with its submit row shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.r_bt_sumit).getVisibility());
		String acc = unique("new");
		((EditText) activity.findViewById(R.id.edit_acc)).setText(acc);
		((EditText) activity.findViewById(R.id.edit_pwd)).setText("pw1");
		activity.findViewById(R.id.bt_sumit).performClick();
		assertEquals("Success|" + activity.getString(R.string.reg_s), nextAlert(null));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Pressing OK on the success alert returns to login mode with the new account still filled
		// in.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.r_bt_login).getVisibility());
		assertEquals(acc, ((EditText) activity.findViewById(R.id.edit_acc)).getText().toString());

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.bt_register).performClick();
		((EditText) activity.findViewById(R.id.edit_acc)).setText(acc);
		((EditText) activity.findViewById(R.id.edit_pwd)).setText("pw2");
		activity.findViewById(R.id.bt_sumit).performClick();
		// Registering the same account a second time gets the server's refusal.
		assertEquals("Register failed|The account exists already.", nextAlert(shown));
	}

	@Test
	public void forgottenPasswordShowsTheServersAnswer() {
		String acc = unique("forget");
		cloud.register(acc, "pw");
		DoorGuardRLView activity = start("", "");
		activity.findViewById(R.id.bt_forget).performClick();
		// Recovery needs an account first; without one it stops at a local error.
		assertEquals("Error|" + activity.getString(R.string.accempty), nextAlert(null));

		((EditText) activity.findViewById(R.id.edit_acc)).setText(acc);
		activity.findViewById(R.id.bt_forget).performClick();
		AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
		// With an account set, the email dialog appears; confirming it empty gives a local error.
		press(emailDialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Error|" + activity.getString(R.string.emailempty), nextAlert(emailDialog));

		activity.findViewById(R.id.bt_forget).performClick();
		emailDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) emailDialog.findViewById(R.id.dialog_set_auth_uname_txt)).setText("me@example.org");
		press(emailDialog, AlertDialog.BUTTON_POSITIVE);
		// The server's answer names the address that was entered.
		assertEquals("Password sent|A new password was sent to me@example.org.", nextAlert(emailDialog));
	}

	@Test
	public void settingsShowVersionAndKeepDoNotDisturbInStepWithTheServer() {
		String acc = loggedInUser();
		DGSetting activity = Robolectric.buildActivity(DGSetting.class).setup().get();
		CheckBox box = (CheckBox) activity.findViewById(R.id.checkBox1);
		// The version line is shown right away; the wait then lets the progress dialog of the
		// initial fetch close.
		assertEquals("Version 1.0-CN", ((TextView) activity.findViewById(R.id.text_version)).getText().toString());
		waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		// The fresh account has do-not-disturb off on the server.
		assertFalse(box.isChecked());

		// Checking the box sets the local flag at once and sends it; the server's alarm record for
		// the account then reaches "0".
		box.setChecked(true);
		assertTrue(cp().getDisturb());
		waitFor(() -> cloud.alarmOf(acc).equals("0"));

		Robolectric.buildActivity(DGSetting.class).setup().get();
		cp().setDisturb(false);
		// A new settings screen reloads the server's state, so the cleared local flag turns back
		// on and the box shows checked.
		DGSetting again = Robolectric.buildActivity(DGSetting.class).setup().get();
		waitFor(() -> cp().getDisturb());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
	}
}
