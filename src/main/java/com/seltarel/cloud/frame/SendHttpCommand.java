/*
 * Sends HTTP requests and returns the response body as UTF-8 text. DG_Http posts a map as a
 * url-encoded form, and DG_Http_Get issues a GET; both go through execute. execute takes a client
 * from HttpClientHelper, treats any status other than 200 as having no body, and shuts the
 * client's connection manager down after every request.
 */
package com.seltarel.cloud.frame;

import android.util.Log;

import com.drarivex.ha.frame.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Sends the door-phone cloud and unit requests over HTTP.
 */
public class SendHttpCommand {

	private static final String TAG = "SendHttpCommand";

	/**
	 * Posts the map as a url-encoded form and returns the body, or null when the request fails or
	 * the status is not 200.
	 */
	public static String DG_Http(String url, Map<String, String> map) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A null map throws here and lands in the catch, so the caller gets null just as for a
			// failed request; parameters follow the map's iteration order.
			for (Map.Entry<String, String> entry : map.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			return execute(post);
		} catch (Exception e) {
			Log.v(TAG, "DG_Http " + url + " " + e);
			return null;
		}
	}

	/**
	 * Returns the body, or "" when the unit can't be reached.
	 */
	public static String DG_Http_Get(String url) {
		try {
			String result = execute(new HttpGet(url));
			// execute returns null for a non-200 reply, and that becomes the same empty string as
			// an exception.
			return result == null ? "" : result;
		} catch (Exception e) {
			Log.v(TAG, "DG_Http_Get " + url + " " + e);
			return "";
		}
	}

	private static String execute(HttpUriRequest request) throws Exception {
		HttpClient client = HttpClientHelper.getHttpClient();
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			// The body must be read here, inside the try, because the finally block shuts the
			// connection manager down and the entity streams from that connection.
			return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
