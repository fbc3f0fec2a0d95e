/*
 * Sends HTTP GET or POST requests through one shared Apache client and returns the body of a 200
 * response, either as a string or as an open stream. Parameters come as a flat array of the base
 * URL followed by key/value pairs. For GET they are URL-encoded into the query string, and for
 * POST they become a UTF-8 form entity. Calling setKeyStore first registers an https scheme whose
 * trust comes from a key store in a raw resource. That registration, the timeout params and the
 * last response all live on the instance and are shared by every later call.
 */
package com.seltarel.cloud;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnect {

	private Context context;
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Every request from this instance goes through this one client, so the https scheme that
	 * setKeyStore registers applies to all later calls, as do the params set by the most recent
	 * request.
	 */
	private DefaultHttpClient httpClient;
	/**
	 * Holds only the latest response; each request overwrites it before its status line is read.
	 */
	private BasicHttpResponse httpResponse;

	public HttpConnect(Context context) {
		this.context = context;
		httpClient = new DefaultHttpClient();
	}

	/**
	 * Loads the trust store from the raw resource certId and wraps it in a socket factory. It then
	 * registers that factory as the "https" scheme on httpsPort, replacing any earlier https
	 * scheme in the client's registry.
	 */
	public void setKeyStore(int certId, String certPwd, int httpsPort) {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			InputStream instream = context.getResources().openRawResource(certId); // bks檔案
			// With a null password the store is loaded without an integrity check.
			if (certPwd != null) {
				trustStore.load(instream, certPwd.toCharArray());
			} else {
				trustStore.load(instream, null);
			}

			instream.close();
			SSLSocketFactory factory;
			// From Ice Cream Sandwich on, the stock factory is built from the store. Older
			// releases get SSLSocketFactoryEx, which creates its sockets from its own TLS context
			// trusting this store.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				factory = new SSLSocketFactory(trustStore);
			} else {
				factory = new SSLSocketFactoryEx(trustStore);
			}
			// The hostname verifier is applied to whichever factory the branch above chose.
			factory  
			.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);    
			Scheme httpscheme = new Scheme("https", factory, httpsPort);
			httpClient.getConnectionManager().getSchemeRegistry()
					.register(httpscheme);
		} catch (Exception e) {
			// Any failure, such as a missing resource, a wrong password or a bad store, is only
			// printed, so the scheme registry keeps what it held before.
			e.printStackTrace();
		}
	}

	// 傳遞資料的方式，GET 或 POST
	public enum Method {
		GET, POST
	}

	/**
	 * @param method
	 *            選擇GET或是POST
	 * @param input
	 *            GET的組法: params[0] =baseUrl,params[1]=參數key
	 *            ,params[2]=參數value,如果有第二組以後的參數，則是從params[3]=參數key
	 *            ,params[4]=參數value..以此類推，方法內會自動將這些參數組成?xxx=ooo&...; POST的組法:
	 *            params[0] = baseUrl,params[1]=參數key
	 *            ,params[2]=參數value,如果有第二組以後的參數，則是從params[3]=參數key
	 *            ,params[4]=參數value..以此類推，方法內會自動將這些參數組成用url-form格式的entity;
	 * @param timeout
	 *            連線方法中的逾時設定(milliseconds)
	 * @return　server上回傳的回應，為一String；非200或發生錯誤時為null
	 */
	public String getResponse(Method method, String[] input, int timeout) {
		try {
			String strResult = null;
			if (method.equals(Method.GET)) {
				StringBuffer params = new StringBuffer("");
				for (int i = 1; i < input.length; i++) {
					if (i % 2 != 0) {
						params.append(input[i]).append("=")
								.append(URLEncoder.encode(input[i + 1], "UTF-8"));
						// Adds "&" after every pair except the one starting at length-2. With
						// length 5, i=1 gets "&" and i=3 does not.
						if (i != (input.length - 2)) {
							params.append("&");
						}
					}
				}
				// With only the base URL (length 1) the loop adds nothing and the request goes to
				// "base?".
				HttpGet httpRequest = new HttpGet(input[0] + "?"
				+ params.toString());
				HttpParams httpParameters = new BasicHttpParams();
				// set the timeout in milliseconds until a connection is
				// established
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeout);

				// set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams
						.setSoTimeout(httpParameters, timeout);
				// Replaces the client's whole parameter set, so this call's timeout stays in force
				// for every request until the next call sets it again.
				httpClient.setParams(httpParameters);

				httpResponse = (BasicHttpResponse) httpClient
						.execute(httpRequest);
			} else if (method.equals(Method.POST)) {
				// Pairs are taken the same way as for GET. Here UrlEncodedFormEntity encodes both
				// keys and values in the body.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 1; i < input.length; i++) {
					if (i % 2 != 0) {
						params.add(new BasicNameValuePair(input[i],
								input[i + 1]));
					}
				}
				HttpPost httpRequest = new HttpPost(input[0]);
				UrlEncodedFormEntity paramsEntity = new UrlEncodedFormEntity(
						params, "UTF-8");
				httpRequest.setEntity(paramsEntity);

				HttpParams httpParameters = new BasicHttpParams();
				// set the timeout in milliseconds until a connection is
				// established
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeout);

				// set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams
						.setSoTimeout(httpParameters, timeout);
				httpClient.setParams(httpParameters);

				httpResponse = (BasicHttpResponse) httpClient
						.execute(httpRequest);
			}
			// Only status 200 yields a result. Any other code, including other 2xx, returns null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// EntityUtils.toString decodes with the charset named by the entity, or ISO-8859-1
				// if it names none.
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				Log.d(TAG, httpResponse.getStatusLine().toString());
				// Reading the unwanted body to its end frees the connection so the shared client
				// can reuse it for the next request.
				EntityUtils.consume(httpResponse.getEntity());
			}
			return strResult;
		} catch (Exception e) {
			// Timeouts, I/O errors and bad input all end here and give null, just like a non-200
			// status.
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * @param method
	 *            選擇GET或是POST
	 * @param input
	 *            GET的組法: params[0] =baseUrl,params[1]=參數key
	 *            ,params[2]=參數value,如果有第二組以後的參數，則是從params[3]=參數key
	 *            ,params[4]=參數value..以此類推，方法內會自動將這些參數組成?xxx=ooo&...; POST的組法:
	 *            params[0] = baseUrl,params[1]=參數key
	 *            ,params[2]=參數value,如果有第二組以後的參數，則是從params[3]=參數key
	 *            ,params[4]=參數value..以此類推，方法內會自動將這些參數組成用url-form格式的entity;
	 * @param timeout
	 *            連線方法中的逾時設定(milliseconds)
	 * @return　server回應內容的InputStream；非200或發生錯誤時為null
	 */
	public InputStream getResponseStream(Method method, String[] input, int timeout) {
		// Builds and sends the request exactly as getResponse does. Only the handling of a 200
		// response differs.
		try {
			InputStream inputstream = null;
			if (method.equals(Method.GET)) {
				StringBuffer params = new StringBuffer("");
				for (int i = 1; i < input.length; i++) {
					if (i % 2 != 0) {
						params.append(input[i]).append("=")
								.append(URLEncoder.encode(input[i + 1], "UTF-8"));
						if (i != (input.length - 2)) {
							params.append("&");
						}
					}
				}
				HttpGet httpRequest = new HttpGet(input[0] + "?"
				+ params.toString());
				HttpParams httpParameters = new BasicHttpParams();
				// set the timeout in milliseconds until a connection is
				// established
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeout);

				// set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams
						.setSoTimeout(httpParameters, timeout);
				httpClient.setParams(httpParameters);

				httpResponse = (BasicHttpResponse) httpClient
						.execute(httpRequest);
			} else if (method.equals(Method.POST)) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 1; i < input.length; i++) {
					if (i % 2 != 0) {
						params.add(new BasicNameValuePair(input[i],
								input[i + 1]));
					}
				}
				HttpPost httpRequest = new HttpPost(input[0]);
				UrlEncodedFormEntity paramsEntity = new UrlEncodedFormEntity(
						params, "UTF-8");
				httpRequest.setEntity(paramsEntity);

				HttpParams httpParameters = new BasicHttpParams();
				// set the timeout in milliseconds until a connection is
				// established
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeout);

				// set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams
						.setSoTimeout(httpParameters, timeout);
				httpClient.setParams(httpParameters);

				httpResponse = (BasicHttpResponse) httpClient
						.execute(httpRequest);
			}
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// Hands back the live entity stream unread. The caller must read and close it
				// before the client can reuse the connection.
				inputstream = httpResponse.getEntity().getContent();
			} else {
				Log.d(TAG, httpResponse.getStatusLine().toString());
				EntityUtils.consume(httpResponse.getEntity());
			}
			return inputstream;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Inner subclass that keeps the Apache factory's interface but creates its sockets from a
	 * separate TLS context. That context trusts only the certificates of the store passed in.
	 */
	public class SSLSocketFactoryEx extends SSLSocketFactory {

		/**
		 * Field initializers run after super(truststore) and before the rest of the constructor,
		 * so this context already exists when it is initialized below.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// trust only the certificates in the given store
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);

			// No key managers are set, so no client certificate is presented. The null random
			// source leaves the provider's default in place.
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket for the given host and port. This is the
			// path the Apache client uses when it goes through a tunnel.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Creates a plain unconnected TLS socket that the client connects afterwards.
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
