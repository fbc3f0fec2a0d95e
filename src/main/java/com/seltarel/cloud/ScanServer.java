/*
 * Runs a one-shot UDP discovery as soon as the service is created. A background thread broadcasts
 * a fixed query three times, while an AsyncTask listens on the same socket for replies that start
 * with the matching reply prefix. It turns each reply into a map of key/value fields plus the
 * sender's IP and port. A delayed runnable closes the socket after finderTimeout, which ends the
 * listen loop. The task then publishes the collected maps to SharedClassApp and broadcasts
 * Scan_Done, or WiFi_Scan_Done when AppDelegate.wifi_setting is set.
 */
package com.seltarel.cloud;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class ScanServer extends Service {

	private final String TAG = this.getClass().getSimpleName(); 
	public final static String Scan_Done = "Scan_Done";
	public static final String WiFi_Scan_Done = "WiFi_Scan_Done";
	
	private DatagramSocket mDSocket;
	private ReceiveCommandTask mReceiveCommandTask = null;
	private Handler mHandler = new Handler();
	/**
	 * Length of the listening window in milliseconds, counted from when the socket opens.
	 */
	private final int finderTimeout = 2000;
	private ArrayList<HashMap<String, String>> dps;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		findController();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void findController() {
		try {
			dps = new ArrayList<HashMap<String, String>>();
			// The queries are sent from local port 10000 and replies are read there too, so one
			// socket serves both the sender thread and the receive task.
			mDSocket = new DatagramSocket(10000);
			Log.v(TAG, "mDSocket=" + mDSocket);
			mReceiveCommandTask = new ReceiveCommandTask();
			mReceiveCommandTask.execute(new String[0]);
			// The timeout is scheduled before the broadcast thread starts, so the 2000 ms window
			// covers all three sends, made at roughly 0, 500 and 1000 ms.
			mHandler.postDelayed(timeoutRunnable, finderTimeout);
			
	        Thread mThread = new Thread(broCommandRunnable_cam);
	        mThread.start();         
    		Log.v(TAG, "setting");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Runnable broCommandRunnable_cam = new Runnable() {
    	public void run() {
    		Log.v(TAG, "Scan");
    		try
    		{
				byte[] senBuf = new String("WHOIS_AVA_CAM#").getBytes();

	    		DatagramPacket mDP = new DatagramPacket(senBuf, senBuf.length,
	    				InetAddress.getByName(AppDelegate.ScanAddress), AppDelegate.ScanPort);
	    		Log.v(TAG, "mDP=" + mDP);
	    		
	    		for(int i=0; i<3; i++){ 
					mDSocket.send(mDP);
    				Thread.sleep(500);			
	    		}
    		}catch (Exception e)
			{
    			e.printStackTrace();
    		    Log.d(TAG, "Error:"+e.toString());
			}
		}
    };
	
	
	private class ReceiveCommandTask extends AsyncTask<String, Void, String> {

		private ArrayList<HashMap<String, String>> tmps;
		
		public ReceiveCommandTask() {
			super();
			tmps = new ArrayList<HashMap<String, String>>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			DatagramPacket receiveDP;
			WifiManager.MulticastLock mlock = null;
			try {
				WifiManager wm = ( WifiManager )getSystemService( WIFI_SERVICE );
				mlock = wm.createMulticastLock("TAG");
			    mlock.acquire();
				// The loop exits only when the socket is closed. In practice the timeout runnable
				// closes it while receive is blocked, and receive then throws, ending up in the
				// catch below.
				while (!mDSocket.isClosed()) {
					byte[] receMsg = new byte[1024];
					receiveDP = new DatagramPacket(receMsg, receMsg.length);
					mDSocket.receive(receiveDP);
					String result = new String(receiveDP.getData(), 0,
							receiveDP.getLength());
					if(result.startsWith("RE_WHOIS_AVA_CAM#")){

						Log.v(TAG, "result=" + result);
						String[] ary1 = result.split("#", -1)[1].split("&");
						String[] ary2;
						boolean isDuplicate = false; 
						
						for(HashMap<String, String> map: tmps){
							// InetAddress.toString gives "hostname/address", and the hostname is
							// empty here, so substring(1) drops the leading slash to leave the
							// bare address.
							if(map.get("IP").toString().equals(receiveDP.getAddress().toString().substring(1)))
							{
								isDuplicate = true;
								break;
							}
						}
						if(isDuplicate == false)
						{
							HashMap<String, String> map = new HashMap<String, String>();
							for(String s: ary1){
								ary2 = s.split("=", 2);
								// Splits at the first '=' only, so a value may itself contain '='.
								// A field without '=' is dropped.
								if (ary2.length == 2)
									map.put(ary2[0], ary2[1]);
							}
							map.put("IP", receiveDP.getAddress().toString().substring(1));
							map.put("PORT", String.valueOf(receiveDP.getPort()));
							// A malformed reply that names no MAC is no door phone the callers can match
							if (map.containsKey("MAC"))
								tmps.add(map);
						}
					}
				}
				mDSocket.close();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(TAG, "catch");
				return null;
			}finally{
				// Runs whether the loop ended normally or by exception. It releases the multicast
				// lock and nulls the shared socket, and doInBackground returns null either way.
				Log.v(TAG, "final");
				if(mlock != null)
				{
					mlock.release();
					Log.v(TAG, "mlock");
				}
				if (mDSocket != null) {
					mDSocket.close();
					mDSocket = null;
					Log.v(TAG, "socket");
				}
			}

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after every scan, even one that ended by exception, so
			// listeners always get a result, possibly empty.
			dps.clear();
			for(HashMap<String, String> map: tmps){
				dps.add(map);
			}
			SendScanDone();
		}
	}

	private Runnable timeoutRunnable = new Runnable() {
		public void run() {
			Log.v(TAG, "cancel Scan");
			try {
				if (mDSocket != null)
					mDSocket.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private void SendScanDone(){
		((SharedClassApp) getApplication()).setDoorPhones(dps);
		Log.v(TAG, "DPS="+dps);
		// The flag picks the broadcast and is reset, so only one scan reports WiFi_Scan_Done per
		// time it is set.
		if(AppDelegate.wifi_setting)
		{
			Intent ii = new Intent(WiFi_Scan_Done);
			sendBroadcast(ii);
			AppDelegate.wifi_setting = false;
		}
		else
		{
			Intent i = new Intent(Scan_Done);  
			sendBroadcast(i);
		}
			
	}
	
}
