/*
 * Sends an add, remove or cancel command to a Z-Wave controller over HTTP, then follows the
 * controller's system log until the operation ends and reports the outcome. On creation the "cmd"
 * extra picks the command ("rm" removes, any other value adds), and a command task posts it either
 * straight to the local controller or through the server with the controller's MAC and account.
 * When that request returns, the task starts a single log task that fetches and parses the log
 * XML, shows every entry in the scrolling text view, and repeats every 300 ms while the controller
 * marks the operation active. It then shows the last entry's message in a dialog whose OK button
 * closes the screen.
 */
package com.drarivex.ha.gateway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.drarivex.ha.frame.BaseActivity;
import com.drarivex.ha.frame.HttpClientHelper;
import com.drarivex.ha.frame.SendHttpCommand;
import com.drarivex.ha.model.bean.SysLogBean;
import com.seltarel.cloud.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DeviceOptActivity extends BaseActivity
{
	/**
	 * Set once by loadSysLog and cleared only in onDestroy; while it is non-null no further log
	 * task can start.
	 */
	private LoadSysLogTask loadSysLogTask;
	/**
	 * Shows the full text of the most recent log fetch; each poll replaces the text instead of
	 * appending to it.
	 */
	private TextView       log_msg;

	@Override
	protected void onDestroy()
	{
		// A screen that is left stops its log polling and shows no result dialog.
		if (loadSysLogTask != null)
		{
			loadSysLogTask.cancel(true);
		}
		loadSysLogTask = null;
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("onCreate", "Invoked, running...");
		setContentView(R.layout.activity_device_opt);

		log_msg = (TextView) findViewById(R.id.msgView);
		// Lets the view scroll once the log text grows taller than the view.
		log_msg.setMovementMethod(new ScrollingMovementMethod());

		Log.e("onCreate", "Execute task...");

		if (getIntent().getStringExtra("cmd").equals("rm"))
		{
			sendRemoveCommand();
		}
		else
		{
			sendAddCommand();
		}
	}

	public void cancelCmd(View v)
	{
		// Disabling the button stops repeated taps from sending more cancel requests; when this
		// request returns it also calls loadSysLog, which does nothing if polling already runs.
		v.setEnabled(false);
		// Arguments are path, parameter name and parameter value, read by SendCommandTask as
		// args[0], args[1] and args[2].
		new SendCommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "admpost.html", "fun", "cancel");
	}

	private void sendAddCommand()
	{
		new SendCommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "admpost.html", "fun", "addd");
	}

	private void sendRemoveCommand()
	{
		new SendCommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "admpost.html", "fun", "remd");
	}

	private void showMsg(final String msg)
	{
		// showMsg is called from doInBackground, so the view update is posted to the UI thread.
		runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					log_msg.setText(msg);
				}
			});

	}

	private void loadSysLog()
	{
		// At most one log task per activity, because the field is cleared only in onDestroy; later
		// calls, and calls once the screen is left, do nothing.
		if (loadSysLogTask == null && !isFinishing())
		{
			loadSysLogTask = new LoadSysLogTask();
			loadSysLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class LoadSysLogTask extends AsyncTask<Void, Void, String>
	{

		private List<SysLogBean> sysLogs    = new ArrayList<SysLogBean>();
		/**
		 * Rewritten by every load from the admin node's "active" attribute, and read by the
		 * polling loop.
		 */
		private String           activeValue = "";

		@Override
		protected String doInBackground(Void... params)
		{
			String urlPattern = getCp().isLocalUsed() ? getString(R.string.local_url_syntax) : getString(R.string.server_url_syntax);
			String controllerIP = getCp().isLocalUsed() ? getCp().getControllerIP() : getString(R.string.server_ip);
			String port = getCp().isLocalUsed() ? String.valueOf(getCp().getControllerPort()) : getString(R.string.server_port);
			// The pattern takes the host and then the port; local mode uses the controller's own
			// address, otherwise the server's from resources.
			String urlStr = String.format(urlPattern, controllerIP, port) + "/sys_log.cgi";
			try
			{
				// The first fetch always runs, so a finished operation still shows its log once.
				sysLogs = load(urlStr);

				showMsg(getMsg(sysLogs));

				// Keep polling while the controller reports the operation as active
				while(activeValue.equals("true") && !isCancelled())
				{
					sysLogs = load(urlStr);
					
					showMsg(getMsg(sysLogs));
					
					// cancel(true) interrupts this sleep, and the resulting exception ends the
					// loop through the catch below.
					Thread.sleep(300L);
				}

				// The list is never empty here because getParsedResult throws on an empty log, so
				// the last entry is taken as the final outcome.
				SysLogBean b = sysLogs.get(sysLogs.size() - 1);
				return b.getDetailMsg();
			}
			catch (Exception e)
			{
				// Any failure, whether HTTP status, XML parsing, a missing node or an
				// interruption, ends here, and the fixed failure text is returned.
				Log.e("", e.getMessage(), e);
			}

			return "Failed: Can't get System Log";
		}
		
		/**
		 * Joins the entries' two-line outputs with CRLF, so two entries give time1, msg1, time2
		 * and msg2 on four lines; an empty list gives "".
		 */
		private String getMsg(List<SysLogBean> sysLogs)
		{
			StringBuffer sb  = new StringBuffer();
			for (SysLogBean b : sysLogs)
			{
				if(sb.length() > 0)
				{
					sb.append("\r\n");
				}
				
				sb.append(b.getOutputLog());
			}
			return sb.toString();
		}

		/**
		 * Fetches the log, requires status 200, and parses the XML. As a side effect it stores the
		 * admin node's active flag in activeValue before it returns the parsed sys_log entries.
		 */
		private List<SysLogBean> load(String urlStr) throws Exception
		{
			URL url = new URL(urlStr);
			BasicHttpResponse httpRes = loadLog(url);

			if (httpRes.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				throw new Exception("Can't get sys log!");
			}

			String xmlSrc = EntityUtils.toString(httpRes.getEntity());
			Document doc = DocumentHelper.parseText(xmlSrc);

			Element activeNode = (Element) doc.selectSingleNode("nodes_update/admin");
			
			activeValue = activeNode.attribute("active").getValue();

			Element syslogNode = (Element) doc.selectSingleNode("nodes_update/sys_log");

			if (activeNode == null || syslogNode == null)
			{
				throw new Exception("Can't get sys log!");
			}
			return getParsedResult(syslogNode);
		}

		private List<SysLogBean> getParsedResult(Element syslogNode) throws Exception
		{
			// Each log child element becomes one bean, in document order.
			List<?> logNodes = syslogNode.elements("log");
			if (logNodes == null || logNodes.size() == 0)
			{
				throw new Exception("Empty sys log.");
			}

			List<SysLogBean> result = new ArrayList<SysLogBean>();
			for (Iterator<?> i = logNodes.iterator(); i.hasNext();)
			{
				Element logEle = (Element) i.next();
				result.add(SysLogBean.getBeanFromElement(logEle));
			}
			return result;
		}

		private BasicHttpResponse loadLog(URL url) throws Exception
		{
			DefaultHttpClient httpClient = (DefaultHttpClient) HttpClientHelper.getHttpClient();

			// The credentials are bound to this URL's host and port, so requests to other hosts
			// are not sent this login.
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(url.getHost(), url.getPort()),
					new UsernamePasswordCredentials(getCp().getControllerAcc(), getCp().getControllerPwd()));

			HttpGet httpReq = new HttpGet(url.toString());

			return (BasicHttpResponse) httpClient.execute(httpReq);
		}

		@Override
		protected void onPostExecute(String msg)
		{

			// AsyncTask skips this method after cancellation, so a dialog appears only when
			// polling finished on its own.
			AlertDialog.Builder msgBuilder = new AlertDialog.Builder(DeviceOptActivity.this);
			msgBuilder.setMessage(msg);
			msgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						finish();
					}
				});

			msgBuilder.create().show();
		}
	}

	private class SendCommandTask extends AsyncTask<String, Void, Void>
	{

		@Override
		protected Void doInBackground(String... args)
		{
			Map<String, String> map = new HashMap<String, String>();
			// Holds the single command parameter, for example fun=addd.
			map.put(args[1], args[2]);

			// Through the server, the request also names the controller by MAC and carries its
			// account, password and tunnel id "0"; in local mode only the command parameter is
			// sent.
			if (!getCp().isLocalUsed())
			{
				map.put("mac", getCp().getControllerMAC());
				map.put("username", getCp().getControllerAcc());
				map.put("userpwd", getCp().getControllerPwd());
				map.put("tunnelid", "0");
			}

			String urlPattern = getCp().isLocalUsed() ? getString(R.string.local_url_syntax) : getString(R.string.server_url_syntax);
			String controllerIP = getCp().isLocalUsed() ? getCp().getControllerIP() : getString(R.string.server_ip);
			String port = getCp().isLocalUsed() ? String.valueOf(getCp().getControllerPort()) : getString(R.string.server_port);
			String urlStr = String.format(urlPattern, controllerIP, port) + args[0];

			// Its result is not checked, so log polling starts whatever the response was.
			SendHttpCommand.send(urlStr, map, getCp().getControllerAcc(), getCp().getControllerPwd(), getCp().isLocalUsed());

			return null;
		}

		@Override
		protected void onPostExecute(Void emptyArg)
		{
			Log.e("LoadSysLog", "Load...");
			// Polling starts only after the command request has returned, so the log reflects the
			// command.
			loadSysLog();
		}
	}
}
