/*
 * Shows push and mail alarm checkboxes, seeded in onCreate from the app's current flags. On each
 * pause it compares each box with those starting values. It then sends only the changed settings,
 * as "push"/"mail" string pairs, through GetAlarmStatusTask on the thread pool executor.
 */
package com.drarivex.ha.gateway;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.CheckBox;

import com.drarivex.ha.GetAlarmStatusTask;
import com.drarivex.ha.frame.BaseActivity;
import com.seltarel.cloud.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlarmSettingActivity extends BaseActivity {
	
	/**
	 * Baseline captured in onCreate that the check methods compare against to detect a change.
	 */
	private boolean oldNeedPush;
	private boolean oldNeedMail;
	
	private CheckBox pushChkBox;
	private CheckBox mailChkBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_setting);
		oldNeedPush = getAvaApp().needPush();
		oldNeedMail = getAvaApp().needMail();
		pushChkBox = (CheckBox)findViewById(R.id.pushChkBox);
		pushChkBox.setChecked(oldNeedPush);
		mailChkBox = (CheckBox)findViewById(R.id.mailChkBox);
		mailChkBox.setChecked(oldNeedMail);
	}
	
	@Override
	public void onPause(){
		// Collects the changed settings in order, push then mail; for example, push going true to
		// false with mail untouched yields the single pair push=false.
		List<NameValuePair> paramList = new ArrayList<>();
		checkPush(paramList);
		checkMail(paramList);
		uploadSettings(paramList);
		super.onPause();
	}

	private void uploadSettings(List<NameValuePair> paramList) {
		// An empty list means neither box changed, so no task is started.
		if(paramList.size() > 0){
			NameValuePair[] paramArr = new NameValuePair[paramList.size()];
			paramArr = paramList.toArray(paramArr);
			(new GetAlarmStatusTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramArr);
		}
	}

	private void checkMail(List<NameValuePair> paramList) {
		if(oldNeedMail != mailChkBox.isChecked()){
			// String.valueOf turns the checked state into the text "true" or "false".
			NameValuePair isNeedMail = new BasicNameValuePair("mail", String.valueOf(mailChkBox.isChecked()));
			paramList.add(isNeedMail);
		}
	}

	private void checkPush(List<NameValuePair> paramList) {
		if(oldNeedPush != pushChkBox.isChecked()){
			NameValuePair isNeedPush = new BasicNameValuePair("push", String.valueOf(pushChkBox.isChecked()));
			paramList.add(isNeedPush);
		}
	}
}
