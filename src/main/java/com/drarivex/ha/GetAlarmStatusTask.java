/*
 * Posts the user account and controller MAC, plus any extra name-value pairs given to execute, as
 * a UTF-8 form to the server's alarm command URL in the background. A 200 response body is parsed
 * as JSON, and then, on the UI thread, its needpush and needmail booleans are copied onto
 * getAvaApp(). A failure returns null, and a null result leaves those settings untouched.
 */
package com.drarivex.ha;

import android.os.AsyncTask;
import android.util.Log;

import com.drarivex.ha.frame.BaseActivity;
import com.drarivex.ha.frame.HttpClientHelper;
import com.seltarel.cloud.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetAlarmStatusTask extends AsyncTask<NameValuePair, Void, JSONObject>{

	private BaseActivity activity;
	
	public GetAlarmStatusTask(BaseActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected JSONObject doInBackground(NameValuePair... params) {
		String urlStr = getUrlStr();
		String acc = activity.getCp().getUserAccount();
		String mac = activity.getCp().getControllerMAC();
		DefaultHttpClient httpClient = (DefaultHttpClient) HttpClientHelper.getHttpClient();
		List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
		reqParams.add(new BasicNameValuePair("mac", mac));
		reqParams.add(new BasicNameValuePair("acc", acc));
		// Extra pairs go after mac and acc, so the form always begins with those two fields.
		if(params != null && params.length > 0){
			for(NameValuePair nvp : params){
				Log.e("NameValue", nvp.toString());
				reqParams.add(nvp);
			}
		}
		
		HttpPost request = new HttpPost(urlStr);
		try {
			request.setEntity(new UrlEncodedFormEntity(reqParams, HTTP.UTF_8));
			BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(request);
			// Any other status skips reading the body and falls through to return null.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String resStr = EntityUtils.toString(response.getEntity());				
				return new JSONObject(resStr);
			}
		} catch (Exception e) {
			Log.e("Get alarm status error", e.getMessage(), e);
		}
		return null;
	}

	private String getUrlStr(){
		String urlPattern = activity.getString(R.string.server_url_format);
		String serverAddr = activity.getString(R.string.server_ip);
		String port = activity.getString(R.string.server_port);
		
		// The pattern takes the server address and port as its two arguments in that order, and
		// the alarm command string is appended to the formatted base.
		StringBuffer urlBuff = new StringBuffer(String.format(urlPattern, serverAddr, port));
		urlBuff.append(activity.getString(R.string.cmd_alarm));
		return urlBuff.toString();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if(result != null){
			try{
				 Log.e("Push setting object", result.toString());
				 // A missing or non-boolean key throws and is caught below; if needpush is read
				 // but needmail fails, only needpush is applied.
				 activity.getAvaApp().setNeedPush(result.getBoolean("needpush"));
				 activity.getAvaApp().setNeedMail(result.getBoolean("needmail"));
			}catch(Exception e){
				Log.e("Alarm status error", e.getMessage(), e);
			}
		}
	}

}
