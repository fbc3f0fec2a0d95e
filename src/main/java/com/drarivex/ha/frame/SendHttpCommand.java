/*
 * A single static helper posts the given fields as a UTF-8 form and returns the response body for
 * status 200. It returns null for any other status or any exception.
 */
package com.drarivex.ha.frame;

import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Posts a command to the controller as a form.
 */
public class SendHttpCommand {

	/**
	 * Returns the body, or null on failure. A local controller gets the account as HTTP
	 * credentials; through the server the account travels in the map.
	 */
	public static String send(String urlStr, Map<String, String> map, String acc, String pwd, boolean isLocal) {
		try {
			// The cast is needed to reach getCredentialsProvider; it holds because
			// HttpClientHelper always returns a DefaultHttpClient.
			DefaultHttpClient client = (DefaultHttpClient) HttpClientHelper.getHttpClient();
			if (isLocal) {
				URL url = new URL(urlStr);
				// The scope is the URL's host and port. A URL without an explicit port gives -1,
				// which AuthScope treats as any port.
				client.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), url.getPort()),
						new UsernamePasswordCredentials(acc, pwd));
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Each map entry becomes one form field, in the map's iteration order.
			for (Map.Entry<String, String> entry : map.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			HttpPost post = new HttpPost(urlStr);
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			// The body is read before the status check, so the entity is consumed whether or not
			// the call counts as a success.
			String body = EntityUtils.toString(response.getEntity());
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
		} catch (Exception e) {
			Log.e("SendHttpCommand", "send " + urlStr + " failed", e);
			return null;
		}
	}
}
