/*
 * Walks the user through putting a door phone's Wi-Fi settings onto the unit, across a three-page
 * pager: choose or join a network, edit the settings, then confirm. onCreate starts ScanServer
 * discovery; a done broadcast or a 4-second timeout stops it and starts a Wi-Fi scan. Discovery
 * may replace wifi_ip with the unit's LAN address. Scan results either join the unit's own access
 * point or fall back to page 0. GetWiFi then reads the current settings over HTTP into view2.
 * Pressing next on the settings page sends them with SetWiFi. The activity fields state, ssid_ary
 * and mHttpCommandTask are shared by all these callbacks.
 */
package com.seltarel.cloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltarel.cloud.frame.MViewPager;
import com.seltarel.cloud.frame.SendHttpCommand;
import com.seltarel.cloud.frame.wifi_view1;
import com.seltarel.cloud.frame.wifi_view2;
import com.seltarel.cloud.frame.wifi_view3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WifiSetting extends FragmentActivity implements View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	private ImageView bt_back, bt_next;
	private TextView t_next;
	private MViewPager viewPager;
	private MyPagerAdapter adapter;
	private List<View> listViews;
	/**
	 * Index of the visible pager page, from 0 to 2; onClick moves it by one, and leaving that
	 * range ends the activity.
	 */
	private int state = 0;
	private String mac, model;
	private WifiManager mainWifiObj;
	private WifiScanReceiver wifiReceiver;
	/**
	 * wifi_connect_failed is set when joining the unit's access point fails, and it lets page 0
	 * stay open instead of closing the screen.
	 */
	private boolean Find = false, wifi_connect_failed = false;
	/**
	 * def_ssid keeps the quotes that getSSID returns, so it can be compared directly with
	 * configured SSIDs and must be stripped before display.
	 */
	private String def_ssid = "", wifi_ip = AppDelegate.WifiApAddress;
	private wifi_view1 view1 = null; // 顯示搜尋wifi
	private wifi_view2 view2 = null; // 顯示STA方式連線
	private wifi_view3 view3 = null; // 顯示連線中動畫
	private Handler handler = new Handler();
	/**
	 * True from onCreate until the done broadcast or ScanTimeout clears it; ScanTimeout acts only
	 * while it is still true.
	 */
	private boolean scanflag = false;
	private ProgressDialog mDialog_SPINNER;
	/**
	 * The same list object is handed to view1 and view2, so clearing and refilling it in
	 * WifiScanReceiver changes what they hold.
	 */
	private ArrayList<String> ssid_ary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.wifisetting);

		mDialog_SPINNER = new ProgressDialog(this);
		mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog_SPINNER.setCancelable(false);

		listViews = new ArrayList<View>();
		adapter = new MyPagerAdapter(listViews);
		Bundle bundle = this.getIntent().getExtras();
		// The extras must carry mac and model; ConnectedWifi reads mac characters 2 to 12, so mac
		// needs at least 12 characters.
		mac = bundle.getString("mac");
		model = bundle.getString("model");
		ssid_ary = new ArrayList<String>();

		FindView();

		SetListener();
		mainWifiObj = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		wifiReceiver = new WifiScanReceiver();
		registerReceiver(wifiReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		def_ssid = mainWifiObj.getConnectionInfo().getSSID();

		// Both receivers are registered before ScanServer starts, so an early done broadcast or
		// early scan results still arrive.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("WiFi_Scan_Done");
		this.registerReceiver(mBroadcastReceiver, mFilter);
		scanflag = true;
		// Fallback in case no WiFi_Scan_Done broadcast comes within 4 seconds.
		handler.postDelayed(ScanTimeout, 4000);

		AppDelegate.wifi_setting = true;
		Intent intent_startService = new Intent(this, ScanServer.class);
		startService(intent_startService);
		mDialog_SPINNER.setMessage(getString(R.string.loading));
		mDialog_SPINNER.show();
	}

	/**
	 * Builds a pattern from mac and joins the first scanned network whose SSID contains it. For
	 * example, mac "0011AABBCCDD" skips its first two characters and gives "11-aa-bb-cc-dd".
	 * Returns false when nothing matches or when enableNetwork fails.
	 */
	@SuppressLint("DefaultLocale")
	private boolean ConnectedWifi(List<ScanResult> wifiList) {
		String mac_fix = mac.substring(2, 4) + "-";
		mac_fix = mac_fix.toLowerCase();
		mac_fix = mac_fix + mac.substring(4, 6).toLowerCase() + "-";
		mac_fix = mac_fix + mac.substring(6, 8).toLowerCase() + "-";
		mac_fix = mac_fix + mac.substring(8, 10).toLowerCase() + "-";
		mac_fix = mac_fix + mac.substring(10, 12).toLowerCase();
		String AddSSID = null;

		if (wifiList != null) {
			for (int i = 0; i < wifiList.size(); i++) {
				ScanResult sr = wifiList.get(i);
				Log.v(TAG, "mac_fix=" + mac_fix);
				Log.v(TAG, "sr.SSID=" + sr.SSID);
				if (sr.SSID.indexOf(mac_fix) != -1) {
					Log.v(TAG, "Scan \ufffd\ufffd\u063c\ufffd SSID");
					// Wrapped in quotes because configured-network SSIDs are stored quoted; the
					// equals check below depends on this.
					AddSSID = "\"" + sr.SSID + "\"";
					break;
				}
			}
		}
		Log.v(TAG, "AddSSID=" + AddSSID);
		if (AddSSID != null) {
			int wifiId = -1;
			List<WifiConfiguration> lwc = mainWifiObj.getConfiguredNetworks();
			int net_id = -1;
			boolean wifi_config = false;
			// An existing configuration is reused so that the same SSID is not added twice.
			for (WifiConfiguration wc : lwc) {
				if (wc.SSID.toString().equals(AddSSID)) {
					Log.v(TAG, "\ufffd]\ufffdw\ufffd\ufffd\ufffd\ufffd\ufffd@\ufffd\u02ea\ufffd");
					Log.v(TAG, "wifi id=" + wc.networkId);
					net_id = wc.networkId;
					wifi_config = true;
					break;
				}
			}
			// A new configuration gets a fixed pre-shared key. If addNetwork returns -1, net_id
			// stays -1 and enableNetwork is called with it.
			if (!wifi_config) {
				WifiConfiguration wc = new WifiConfiguration();
				wc.SSID = AddSSID;
				wc.preSharedKey = "\"12345678\"";
				wifiId = mainWifiObj.addNetwork(wc);
				if (wifiId != -1) {
					Log.v(TAG, "");
					net_id = wifiId;
				}
			}
			if (!wifi_config) {
				Log.v(TAG, "\ufffds\ufffdW wifiId=" + wifiId);
			}
			return mainWifiObj.enableNetwork(net_id, true);
		}
		return false;
	}

	private void FindView() {
		bt_back = (ImageView) findViewById(R.id.back);
		bt_next = (ImageView) findViewById(R.id.next);
		t_next = (TextView) findViewById(R.id.tnext);
		viewPager = (MViewPager) findViewById(R.id.ViewPager);
		viewPager.setPagingEnabled(false);
	}

	private void SetListener() {
		bt_back.setOnClickListener(this);
		bt_next.setOnClickListener(this);

		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(state);
	}

	private void RefreshView(String d_ssid, String d_auth, String d_encry,
			String d_key) {
		Log.v(TAG, "refresh");
		// Each page view is built only once and kept for later refreshes.
		if (view1 == null) {
			view1 = new wifi_view1(WifiSetting.this, ssid_ary);
		}
		if (view2 == null) {
			view2 = new wifi_view2(WifiSetting.this, ssid_ary, d_ssid, d_auth,
					d_encry, d_key);
		} else {
			// Later refreshes only rebind view2 to the new settings.
			view2.SetString(ssid_ary, d_ssid, d_auth, d_encry, d_key);
		}
		if (view3 == null) {
			view3 = new wifi_view3(WifiSetting.this);
		}
		// Pages are added only on the first refresh, so repeated calls never duplicate them.
		if (listViews.size() < 3) {
			listViews.add(view1.getView());// 添加布局到viewpager中
			listViews.add(view2.getView());// 添加布局到viewpager中
			listViews.add(view3.getView());// 添加布局到viewpager中
		}
		// Required so the adapter picks up the new page count from the shared list.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.v(TAG, "onReStart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBack");
		// Rejoins the network the phone was on before the base class finishes the activity.
		Connect_Default_Wifi();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		unregisterReceiver(mBroadcastReceiver);
		// wifiReceiver is already null if scan results arrived, because it unregisters itself; the
		// check avoids unregistering it twice.
		if (wifiReceiver != null)
			unregisterReceiver(wifiReceiver);
		// Drops a pending ScanTimeout or delayed GetWiFi so neither runs after destroy.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Any click that is not back counts as next.
		if (v == bt_back)
			state--;
		else
			state++;
		Log.v(TAG, "state=" + state);
		if (state < 0 || state >= 3) {
			onBackPressed();
		} else {
			if (state == 2) {// 顯示 Wi-Fi STA方式連線
				bt_next.setVisibility(View.VISIBLE);
				// GetAllString returns "Error" for unusable input; state goes back so the settings
				// page stays shown.
				if (view2.GetAllString().equals("Error")) {
					state--;
					ShowAlert(getString(R.string.error),
							getString(R.string.empty), 0);
				} else {
					SetWiFi();
				}
			} else {
				// Page 0 is only revisited after a failed access-point join; otherwise going back
				// there leaves the screen.
				if (state == 0 && !wifi_connect_failed) {// 回到Wi-Fi搜尋頁面
					onBackPressed();
				} else {
					// Joins the SSID picked in view1, reusing or adding a configuration the same
					// way ConnectedWifi does, then reads the unit's settings.
					if (state == 1) { // 顯示連線Wi-Fi
						int select = view1.GetSelection();
						if (select != -1) {
							String ssid = ssid_ary.get(select);
							int wifiId = -1;
							List<WifiConfiguration> lwc = mainWifiObj
									.getConfiguredNetworks();
							int net_id = -1;
							boolean wifi_config = false;
							Log.v(TAG, "lwc=" + lwc);
							for (WifiConfiguration wc : lwc) {
								if (wc.SSID.toString().equals("\"" + ssid
										+ "\"")) {
									Log.v(TAG, "\ufffd]\ufffdw\ufffd\ufffd\ufffd\ufffd\ufffd@\ufffd\u02ea\ufffd");
									Log.v(TAG, "wifi id=" + wc.networkId);
									net_id = wc.networkId;
									wifi_config = true;
									break;
								}
							}
							if (!wifi_config) {
								WifiConfiguration wc = new WifiConfiguration();
								wc.SSID = "\"" + ssid + "\"";
								wc.preSharedKey = "\"12345678\"";
								wifiId = mainWifiObj.addNetwork(wc);
								if (wifiId != -1) {
									Log.v(TAG, "");
									net_id = wifiId;
								}
							}
							Log.v(TAG, "wifiId=" + wifiId);
							if (mainWifiObj.enableNetwork(net_id, true)) {
								wifi_connect_failed = false;
								// 測試WiFi 已連上後 發送API取得相關訊息
								GetWiFi();
							} else {
								ShowAlert(
										getString(R.string.error),
										getString(R.string.ssid_is_exist)
												+ model
												+ getString(R.string.ssid_is_exist1),
										0);
								// A failed join resets to page 0 so next can be pressed again.
								state = 0;
							}
						} else {
							ShowAlert(getString(R.string.error),
									getString(R.string.empty), 0);
							state = 0;
						}
					} else {
						// Reached only when state is 0 after a failed join.
						t_next.setText(getString(R.string.next));
						viewPager.setCurrentItem(state);
					}
				}
			}
		}
	}

	/**
	 * Sends view2's settings as the query string. The null check allows only one request at a
	 * time, and onPostExecute clears it.
	 */
	private void SetWiFi() {
		// 設定WiFi
		if (mHttpCommandTask == null) {
			mDialog_SPINNER.setMessage(getString(R.string.loading));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute("http://" + wifi_ip + "/" + model + "/"
					+ "WifiAPI.ncgi?" + view2.GetAllString(), "SET");
		}
	}

	/**
	 * Reads the unit's current Wi-Fi settings; onPostExecute shows them on page 1.
	 */
	private void GetWiFi() {
		// 指定網址已連上 進行讀取WiFi API
		if (mHttpCommandTask == null) {
			mDialog_SPINNER.setMessage(getString(R.string.loading));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute("http://" + wifi_ip + "/" + model + "/"
					+ "GetWifi.ncgi?doAction=read", "GET");
		}
	}

	private void ShowAlert(String title, String Message, Integer tag) {
		// 對話視窗
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(Message)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Looks up def_ssid among configured networks. When it is absent, net_id stays -1 and
	 * enableNetwork is still called.
	 */
	private boolean Connect_Default_Wifi() {
		int wifiId = -1;
		List<WifiConfiguration> lwc = mainWifiObj.getConfiguredNetworks();
		int net_id = -1;

		for (WifiConfiguration wc : lwc) {
			if (wc.SSID.toString().equals(def_ssid)) {
				Log.v(TAG, "\ufffd]\ufffdw\ufffd\ufffd\ufffd\ufffd\ufffd@\ufffd\u02ea\ufffd");
				Log.v(TAG, "wifi id=" + wc.networkId);
				net_id = wc.networkId;
				break;
			}
		}
		Log.v(TAG, "\ufffds\ufffdu\ufffd\ufffddefault wifi wifiId=" + wifiId);
		return mainWifiObj.enableNetwork(net_id, true);
	}

	/**
	 * Handles the first scan results. For the listed models it refreshes ssid_ary and, unless
	 * discovery found a LAN address, tries to join the unit's access point.
	 */
	private class WifiScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			List<ScanResult> wifiScanList = mainWifiObj.getScanResults();
			// For any other model, nothing happens and the receiver stays registered.
			if (model.equalsIgnoreCase("DP104W")
					|| model.equalsIgnoreCase("DP105")
					|| model.equalsIgnoreCase("DP106")
					|| model.equalsIgnoreCase("DP107")) {

				ssid_ary.clear();
				for (ScanResult sr : wifiScanList) {
					ssid_ary.add(sr.SSID);
				}
				// wifi_ip still equals the access-point address only when discovery did not find
				// the unit on the LAN.
				if (wifi_ip.equals(AppDelegate.WifiApAddress)) {
					if (ConnectedWifi(wifiScanList)) {// 連接至指定的門鈴ap
						Log.v(TAG, "");
					} else {// 無法連上指定ap
						Log.v(TAG, "\ufffds\ufffdu\ufffd\ufffd\ufffd\ufffd");
						ShowAlert(getString(R.string.error),
								getString(R.string.ssid_is_exist) + model
										+ getString(R.string.ssid_is_exist1), 0);
						wifi_connect_failed = true;
						t_next.setText(getString(R.string.next));
						viewPager.setCurrentItem(0);
						mDialog_SPINNER.dismiss();
						RefreshView(def_ssid.replace("\"", ""), "WPA2PSK",
								"AES", "");
					}
				}
				// Processed once; onDestroy checks for null because of this.
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
				if (!wifi_connect_failed) {
					// The 3-second delay gives the new network connection time before the HTTP
					// read.
					handler.postDelayed(new Runnable() {
						public void run() {
							GetWiFi(); // 取得目前WiFi 設定
						}
					}, 3000);
				}
			}
		}
	}

	private HttpCommandTask mHttpCommandTask;

	/**
	 * params[0] is the URL and params[1] is "SET" or "GET"; result keeps the body for
	 * onPostExecute.
	 */
	private class HttpCommandTask extends AsyncTask<String, Void, Boolean> {
		String result;
		String url = "";
		String method = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			url = params[0];
			method = params[1];
			Log.v(TAG, "URL=" + url);
			Boolean b;

			try {
				result = SendHttpCommand.DG_Http_Get(url);
				// An empty body is a unit that could not be reached
				b = !result.equals("");
			} catch (Exception e) {
				Log.v(TAG, "Catch");
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// Cleared first, so SetWiFi or GetWiFi can start a new request.
			mHttpCommandTask = null;
			Log.v(TAG, "success=" + success);
			Log.v(TAG, "result=" + result);
			if (method.equals("SET")) {
				// onClick has already moved state to 2, so success shows the last page; failure
				// steps back to the settings page.
				if (success) {
					viewPager.setCurrentItem(state);
					t_next.setText(getString(R.string.finish));
				} else {
					state--;
					viewPager.setCurrentItem(state);
					ShowAlert(getString(R.string.con_error),
							getString(R.string.con_try), 0);
				}
				mDialog_SPINNER.dismiss();
			} else {
				// A parameter complaint only closes the spinner. An empty body falls back to
				// default settings, and a JSON body fills view2.
				if (result.equalsIgnoreCase("Please enter parameter.")) {// 格式错误
					mDialog_SPINNER.dismiss();
				} else if (result.equalsIgnoreCase("")) {// 连线错误
					mDialog_SPINNER.dismiss();
					RefreshView(def_ssid.replace("\"", ""), "WPA2PSK", "AES",
							"");
					state = 1;
					viewPager.setCurrentItem(state);
				} else {
					JSONParser parser = new JSONParser();
					String ssid;
					String auth;
					String encry;
					String key;
					try {
						Map<String, Object> map = (Map<String, Object>) parser
								.parse(result);
						ssid = map.get("SSID").toString();
						auth = map.get("AUTH_MODE").toString();
						encry = map.get("ENCRYPT_TYPE").toString();
						key = map.get("AUTH_KEY").toString();
						// Empty fields fall back to the current network name, WPA2PSK and AES.
						if (ssid.equals("")) {
							ssid = def_ssid.replace("\"", "");
						}
						if (auth.equals("")) {
							auth = "WPA2PSK";
						}
						if (encry.equals("")) {
							encry = "AES";
						}
						RefreshView(ssid, auth, encry, key);
						state = 1;
						viewPager.setCurrentItem(state);
						Log.v(TAG, "json success");
					} catch (ParseException e) {
						e.printStackTrace();
						Log.v(TAG, "json error");
						// Unparsable replies fall back to the same defaults, so page 1 still
						// opens.
						RefreshView(def_ssid.replace("\"", ""), "WPA2PSK",
								"AES", "");
						state = 1;
						viewPager.setCurrentItem(state);
					}
					mDialog_SPINNER.dismiss();
				}
			}
		}

	}

	/**
	 * Stops discovery and starts a Wi-Fi scan if the done broadcast has not come yet.
	 */
	private Runnable ScanTimeout = new Runnable() {

		@Override
		public void run() {
			if (scanflag) {
				scanflag = false;
				Intent intent_startService = new Intent(WifiSetting.this,
						ScanServer.class);
				stopService(intent_startService);
				Log.v("DDTAG", "Scan done");
				mainWifiObj.startScan();
			}
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@SuppressLint("DefaultLocale")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("WiFi_Scan_Done")) {
				Log.v(TAG, "ScanDone");
				scanflag = false;
				// 搜尋結束
				ArrayList<HashMap<String, String>> dps = new ArrayList<HashMap<String, String>>();
				((SharedClassApp) getApplication()).getDoorPhones(dps);
				// Matches the unit by MAC, ignoring case; on a match its IP replaces the
				// access-point address for all later requests.
				for (HashMap<?, ?> map : dps) {
					if (map.get("MAC").toString().toLowerCase()
							.equalsIgnoreCase(mac)) {
						wifi_ip = map.get("IP").toString();
						Find = true;
						break;
					}
				}
				Log.v(TAG, "scan \ufffd\ufffd ip=" + wifi_ip);
				Intent intent_startService = new Intent(WifiSetting.this,
						ScanServer.class);
				stopService(intent_startService);
				// Starting the scan leads to WifiScanReceiver getting results.
				mainWifiObj.startScan();
			}
		}

	};

	/**
	 * Holds the activity's listViews list itself, so pages added in RefreshView appear after
	 * notifyDataSetChanged; before that, the count is zero.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List<View> mListView;

		private MyPagerAdapter(List<View> listViews) {
			mListView = listViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView(mListView.get(position));// 删除页卡
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public int getCount() {
			return mListView.size();// 返回页卡的数量
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewGroup) container).addView(mListView.get(position), 0);// 添加页卡
			return mListView.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
