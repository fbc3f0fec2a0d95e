/*
 * Each call builds a new DefaultHttpClient with a 10-second limit both for connecting and for
 * waiting on data.
 */
package com.drarivex.ha.frame;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP clients that talk to the controller, directly or through the server.
 */
public class HttpClientHelper {

	/**
	 * In milliseconds; it is used as both the connection timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 10000;

	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
