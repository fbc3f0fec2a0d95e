/*
 * A started service whose worker thread loops until the STOP_POLLING preference is true. Each
 * round, it fetches node details for the current command, parses them with XMLUtil, and stores
 * copies in SharedClassApp. On failure, it records a controller state message instead. The service
 * registers for command changes: a new command replaces the current one and interrupts the
 * worker's one-second sleep, so the new command is polled at once. onDestroy unregisters and
 * interrupts the worker.
 */
package com.drarivex.ha.frame;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.drarivex.util.HttpCommunicator;
import com.drarivex.util.XMLUtil;
import com.seltarel.cloud.CommandChangeListener;
import com.seltarel.cloud.SharedClassApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Polls the controller with the current command once a second and keeps the node list and the
 * controller state in SharedClassApp fresh, until polling is stopped.
 */
public class ServicePolling extends Service implements CommandChangeListener, Runnable {

	/**
	 * Pause between rounds, in milliseconds.
	 */
	private static final long INTERVAL = 1000L;
	private SharedClassApp app;
	/**
	 * Volatile because onCmdChange writes it on the caller's thread while the worker reads it.
	 */
	private volatile CmdEntity cmd;
	private Thread worker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (SharedClassApp) getApplication();
		// May be null; the loop then only sleeps until a command arrives.
		cmd = app.getPollingCmd();
		app.addCmdChangeListener(this);
		worker = new Thread(this, "ServicePolling");
		worker.start();
	}

	@Override
	public void onDestroy() {
		app.removeCmdChangeListener(this);
		worker.interrupt();
		super.onDestroy();
	}

	@Override
	public void onCmdChange(CmdEntity cmd) {
		this.cmd = cmd;
		// The interrupt ends a sleep early; if it lands during a request, the next sleep throws at
		// once while the interrupt flag is still set.
		worker.interrupt();
	}

	@Override
	public void run() {
		HttpCommunicator hc = new HttpCommunicator(this, app.getAppPref());
		// Checked once per round. STOP_POLLING defaults to true, so the loop ends at once unless
		// it was set to false beforehand.
		while (!app.getAppPref().isStopPolling()) {
			// Read into a local so one round uses a single command even if onCmdChange replaces it
			// meanwhile.
			CmdEntity current = cmd;
			if (current != null) {
				try {
					ArrayList<HashMap<String, Object>> nodes = new ArrayList<HashMap<String, Object>>();
					for (Map<String, Object> data : XMLUtil.getZWaveNodeData(hc.getNodeDetail(current), app)) {
						// Each parsed map is copied into a new HashMap before it is handed to the
						// application.
						nodes.add(new HashMap<String, Object>(data));
					}
					app.setNodesList(nodes);
				} catch (Exception e) {
					Log.e("ServicePolling", "polling failed", e);
					// On failure the stored node list is left as it was; only the state text
					// changes.
					app.setControllerState("Connecting to gateway failed");
				}
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// a new command or a stop: poll again at once
			}
		}
	}
}
