/*
 * Settings screen that shows the app version and a checkbox for a do-not-disturb flag mirrored on
 * the server. On start it requests the current alarm state and sets the checkbox from it. Each
 * checkbox change stores the flag in CusPreference and posts the new state. Only one
 * HttpCommandTask runs at a time, guarded by mHttpCommandTask, which onPostExecute clears. The
 * checkbox is the inverse of the server's enableAlarm: checked means 0 and unchecked means 1.
 */
package com.seltarel.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.seltarel.cloud.frame.SendHttpCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DGSetting extends Activity implements OnCheckedChangeListener{
	private CusPreference cp;
	private final String TAG = getClass().getSimpleName();
	private CheckBox cb;
	private ProgressDialog mDialog_SPINNER;
	private HttpCommandTask mHttpCommandTask;
	private TextView version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.doorguard_setting);
        
        mDialog_SPINNER = new ProgressDialog(this);
		mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        cp = ((SharedClassApp)getApplication()).getAppPref();
        FindView();
        SetListener();
        SetVersion();
        GAlarmCommand();
        
	}
	
	private void FindView() {
		version = (TextView) findViewById(R.id.text_version);
		cb = (CheckBox) findViewById(R.id.checkBox1);
	}

	private void SetListener() {
		cb.setOnCheckedChangeListener(this);
	}
	
	@SuppressLint("DefaultLocale")
	private void SetVersion() {
		// If the package cannot be found, the label keeps its layout text.
		try {
			  PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			  // String.valueOf turns a missing version name into "null"; a version of "1.2" shows
			  // as "Version 1.2-CN".
			  String versionName = String.valueOf(pInfo.versionName);
			  Log.v(TAG,"versionName="+versionName);
			  version.setText("Version "+versionName+"-CN");
			  
			} catch (PackageManager.NameNotFoundException e) {
			}
		
	}
	
	@Override
	public void onBackPressed(){
		finish();
		Intent i = new Intent(this,HomeList.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK) ;
		startActivity(i);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.v(TAG,"isChecked="+isChecked);
		// The preference is written before the request, and it is written even while another
		// request is running, in which case SAlarmCommand sends nothing.
		cp.setDisturb(isChecked);
		SAlarmCommand(isChecked);
	}
	
	// ------ Http ------------------------------------//
	
		private void GAlarmCommand() {
			if (mHttpCommandTask == null) {
				mDialog_SPINNER.setMessage(getString(R.string.pwait));
				mDialog_SPINNER.show();
				mHttpCommandTask = new HttpCommandTask();		
				mHttpCommandTask.execute(AppDelegate.GetAlarmApi(),
						"userId",cp.getId(),"userPwd",cp.getPwd(),"lang",getString(R.string.language));
			}
		}
		
		/**
		 * Skipped entirely while another request is running, so a quick second toggle is not
		 * posted.
		 */
		private void SAlarmCommand(boolean b) {
			if (mHttpCommandTask == null) {
				mDialog_SPINNER.setMessage(getString(R.string.pwait));
				mDialog_SPINNER.show();
				mHttpCommandTask = new HttpCommandTask();		
				mHttpCommandTask.execute(AppDelegate.SetAlarmApi(),
						"userId",cp.getId(),"userPwd",cp.getPwd(),"enableAlarm",b?"0":"1",
						"lang",getString(R.string.language));
			}
		}
		
		private class HttpCommandTask extends AsyncTask<String, Void, Boolean> {
			String result, fun="";
					
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				boolean ret = false;
				
				Map<String, String> map = new HashMap<String, String>();
				fun=params[0];
				// params[0] is the URL, and each following name/value pair becomes one map entry.
				// An unpaired trailing name is dropped.
				for(int i = 2; i < params.length; i+=2)
					map.put(params[i - 1], params[i]);
				result = SendHttpCommand.DG_Http(fun, map);
				if (result != null) {				
					Log.v(TAG,result);
					ret = true;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Cleared before the response is applied. So when the setChecked below changes the
				// box, it runs onCheckedChanged and posts a set request with the value just read.
				mHttpCommandTask = null;
				Log.v(TAG,"success="+success);
				if (success) {
					
					JSONParser parser=new JSONParser();
					try {
						Map<?, ?> data = (Map<?, ?>)parser.parse(result);
						HashMap<?, ?> result_map = (HashMap<?, ?>) data.get("result");
						Log.v(TAG,"map="+data);
						// Only the get response is acted on. Set responses are logged and
						// otherwise ignored, and a failed request closes the spinner without an
						// alert.
						if(fun.equalsIgnoreCase(AppDelegate.GetAlarmApi())){
						if (result_map.get("code").toString().equals("C_ERx0000")) {
							HashMap<?, ?> object_map = (HashMap<?, ?>) data.get("object");
							String enableAlarm = object_map.get("enableAlarm").toString();
							Log.v(TAG,"enableAlarm="+enableAlarm);
							// enableAlarm must be an integer string. For "0" the box is checked
							// and the disturb flag is stored as true; for any other number both
							// are false.
							cb.setChecked((Integer.valueOf(enableAlarm)==0));
							cp.setDisturb(Integer.valueOf(enableAlarm)!=0?false:true);
						}
						}
						
					} catch (ParseException e) {
						// A body that is not JSON is only logged here; the spinner is still
						// dismissed below.
						e.printStackTrace();
					}
				} 
				mDialog_SPINNER.dismiss();
			}

		}
}
