/*
 * Screen for adding a device to the signed-in account by an activation code, which the user types
 * or scans through CaptureActivity. Submitting starts one HttpCommandTask that posts the code,
 * with the stored user id and password, to the owned-camera endpoint. The parsed reply decides
 * which alert appears. A success alert's OK sets AppDelegate.AddFlag and returns to HomeList,
 * while every failure leaves the user on this screen. mHttpCommandTask also serves as a busy flag:
 * it is non-null from submit until onPostExecute, so repeated taps do not send a second request.
 */
package com.seltarel.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.seltarel.cloud.frame.SendHttpCommand;
import com.brareza.Zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AddDP extends FragmentActivity implements OnClickListener {

	private CusPreference cp;
	private final String TAG = getClass().getSimpleName();
	private ImageView bt_qr_scan, bt_cancel, bt_sumit;
	private ProgressDialog mDialog_SPINNER;
	private HttpCommandTask mHttpCommandTask;
	private EditText edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.doorguard_adddp);
		cp = ((SharedClassApp) getApplication()).getAppPref();
		mDialog_SPINNER = new ProgressDialog(this);
		mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		FindView();
		SetListener();

	}

	/* Button & Layout */
	private void FindView() {
		bt_qr_scan = (ImageView) findViewById(R.id.qr_code);
		bt_cancel = (ImageView) findViewById(R.id.bt_cancel);
		bt_sumit = (ImageView) findViewById(R.id.bt_sumit);
		edit = (EditText) findViewById(R.id.editText1);
	}

	private void SetListener() {
		bt_qr_scan.setOnClickListener(this);
		bt_sumit.setOnClickListener(this);
		bt_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == bt_sumit) {
			// Any character counts, so a code made of spaces still passes; only an empty field
			// shows the error alert.
			if (edit.getText().length() > 0) {
				AddCamCommand();
			} else {
				ShowAlert(getString(R.string.error), getString(R.string.active_code), 0);
			}
		} else if (v == bt_cancel) {
			// Cancel only clears the field; it does not leave the screen.
			edit.setText("");
		} else if (v == bt_qr_scan) {
			Intent intent = new Intent();
			intent.setClass(this, CaptureActivity.class);
			startActivityForResult(intent, 1);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanner returns no data when it is left without a result
		if (data != null && data.getExtras() != null) {
			edit.setText(data.getExtras().getString("KEY_result"));
		}
	}

	// ------ Http ------------------------------------//

	private void AddCamCommand() {
		if (mHttpCommandTask == null) {
			mDialog_SPINNER.setMessage(getString(R.string.adding));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			// The first argument is the endpoint URL, and the rest are name/value pairs that
			// doInBackground decodes in that order.
			mHttpCommandTask.execute(AppDelegate.SetOwnedCamApi(), "userId",
					cp.getId(), "userPwd", cp.getPwd(), "camData",
					edit.getText().toString(), "act", "add", "lang",
					getString(R.string.language));

		}
	}

	private class HttpCommandTask extends AsyncTask<String, Void, Boolean> {
		String result, fun = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = false;

			Map<String, String> map = new HashMap<String, String>();
			fun = params[0];
			// Names sit at odd indexes and values at even ones. For
			// ("url","userId","u1","act","add"), i=2 maps userId to u1 and i=4 maps act to add. An
			// unpaired trailing name is dropped, and a repeated name keeps its last value.
			for (int i = 2; i < params.length; i += 2)
				map.put(params[i - 1], params[i]);
			result = SendHttpCommand.DG_Http(fun, map);
			if (result != null) {
				Log.v(TAG, result);
				ret = true;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Cleared first, so a new submit is accepted as soon as this result is handled,
			// whatever the outcome.
			mHttpCommandTask = null;
			Log.v(TAG, "success=" + success);
			if (success) {

				JSONParser parser = new JSONParser();
				try {
					Map<?, ?> data = (Map<?, ?>) parser.parse(result);
					HashMap<?, ?> result_map = (HashMap<?, ?>) data.get("result");
					Log.v(TAG, "map=" + data);
					if (fun.equalsIgnoreCase(AppDelegate.SetOwnedCamApi())) {
						// C_ERx0000 is the only code treated as success; any other code shows the
						// server's own title and detail.
						if (result_map.get("code").toString()
								.equals("C_ERx0000")) {
							ShowAlert(getString(R.string.success), null,1);
						} else {
							ShowAlert(result_map.get("title").toString(), result_map
									.get("detail").toString(),0);
						}
					}

				} catch (ParseException e) {
					e.printStackTrace();
					// A body that is not JSON is reported the same way as a failed connection.
					ShowAlert(getString(R.string.con_error), getString(R.string.con_try),0);
				}
			} else {
				ShowAlert(getString(R.string.con_error), getString(R.string.con_try),0);

			}
			mDialog_SPINNER.dismiss();
		}

	}

	private void ShowAlert(String title, String Message,final Integer tag) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(title).setMessage(Message)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only tag 1 navigates away; tag 0 just closes the dialog.
						if(tag==1) {
							AppDelegate.AddFlag = true;
							onBackPressed();
						}
					}
				}).show();
	}

	@Override
	public void onBackPressed() {
		finish();
		Intent i = new Intent(this, HomeList.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing HomeList and removes the activities
		// above it, rather than stacking a new copy.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
}
