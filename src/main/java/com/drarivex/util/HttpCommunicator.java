/*
 * Fetches node detail from a controller by POSTing a form-encoded command, either straight to the
 * controller on the local network or through a server, as the stored preference chooses.
 * getNodeDetail drives the flow: getNodeDetailURL picks the address, getHttpClient attaches the
 * stored account as credentials for that host and port, and getRequest builds the body from
 * getReqParams. Every credential and address comes from the CusPreference passed in and is read
 * again on each call.
 */
package com.drarivex.util;

import android.content.Context;

import com.drarivex.ha.frame.CmdEntity;
import com.drarivex.ha.frame.HttpClientHelper;
import com.seltarel.cloud.CusPreference;
import com.seltarel.cloud.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpCommunicator {

	private Context context;
	private CusPreference pref;
	
	public HttpCommunicator(Context context, CusPreference pref) {

		this.context = context;
		this.pref = pref;
	}
	
	/**
	 * Returns the response body as text only for HTTP 200. Any other status gives null, while
	 * network failures propagate as exceptions.
	 */
	public String getNodeDetail(CmdEntity cmd) throws Exception
	{
		URL url = getNodeDetailURL(cmd);
		DefaultHttpClient client = getHttpClient(url);
		BasicHttpResponse response = (BasicHttpResponse) client.execute(getRequest(url.toString(), cmd));
		String result = null;
		
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{
			result = EntityUtils.toString(response.getEntity());
		}
		
		return result;
	}
	
	private HttpUriRequest getRequest(String urlStr, CmdEntity cmd) throws Exception
	{
		HttpPost req = new HttpPost(urlStr);
		
		List<NameValuePair> reqParams = getReqParams(cmd);
		
		req.setEntity(new UrlEncodedFormEntity(reqParams, HTTP.UTF_8));
		
		return req;
	}
	
	/**
	 * The five fixed fields come first in this order, followed by the command's own pairs. cmd is
	 * in the body in both modes, and tunnelid is always "0". A pair in cmd.getParams() whose name
	 * is already used is sent as a second field, not as a replacement.
	 */
	private List<NameValuePair> getReqParams(CmdEntity cmd)
	{
		List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
		reqParams.add(new BasicNameValuePair("mac", pref.getControllerMAC()));
		reqParams.add(new BasicNameValuePair("username", pref.getControllerAcc()));
		reqParams.add(new BasicNameValuePair("userpwd", pref.getControllerPwd()));
		reqParams.add(new BasicNameValuePair("cmd", cmd.getCmd()));
		reqParams.add(new BasicNameValuePair("tunnelid", "0"));
		reqParams.addAll(cmd.getParams());
		
		return reqParams;
	}
	
	private DefaultHttpClient getHttpClient(URL url) throws Exception
	{
		String ctrlAcc = pref.getControllerAcc();
		String ctrlPwd = pref.getControllerPwd();
		
		// URL.getPort() is -1 when the URL names no port, and AuthScope treats -1 as any port on
		// that host.
		AuthScope authScope = new AuthScope(url.getHost(), url.getPort());
		UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(
				ctrlAcc, ctrlPwd);
		DefaultHttpClient client = (DefaultHttpClient) HttpClientHelper.getHttpClient();
		// The same account and password are also sent as form fields by getReqParams, so both must
		// be set in the preference.
		client.getCredentialsProvider().setCredentials(authScope, usernamePasswordCredentials);
		
		return client;
	}
	
	private URL getNodeDetailURL(CmdEntity cmd) throws Exception
	{
		boolean isLocal = pref.isLocalUsed();
		
		String urlPattern = context.getString(isLocal ? R.string.local_url_syntax : R.string.server_url_pattern);
		
		String ip = isLocal ? pref.getControllerIP() : context.getString(R.string.server_ip);
		
		// Local mode turns the int port into text, so 8080 becomes "8080". The pattern's two
		// placeholders are filled with the address first and the port second.
		String port = isLocal ? ""+pref.getControllerPort() : context.getString(R.string.server_port);
		
		String urlStr = String.format(urlPattern, ip, port);
		
		// If local is used, append the command to the end of the url
		// If server is used, the command is included in the request body
		if (isLocal)
		{
			urlStr += cmd.getCmd();
		}
		
		return new URL(urlStr);
	}
}
