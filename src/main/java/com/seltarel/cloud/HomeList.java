/*
 * Runs the door-phone home screen: it logs in over HTTP, stores the returned SIP credentials, then
 * fetches the user's own and shared door phones and shows them as cards in two ViewPagers. Tapping
 * a card starts a local scan whose result, or a timeout, reaches ProcessScan. ProcessScan calls
 * the door phone directly at "sip:" plus its IP when its MAC turns up in the scanned list, and
 * otherwise through its sipId. SIP messages and call state callbacks from Linphone drive the
 * incoming and in-call screens. The static AppDelegate flags (OutCall, ImCall, PushCall,
 * InCalling, Ring, ErrorCall) carry call state between these screens and this activity's lifecycle
 * methods. Most HTTP requests run one at a time through HttpCommandTask, guarded by
 * mHttpCommandTask, and its onPostExecute dispatches on the request URL.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.ha.ActivityMenuView;
import com.google.zxing.BarcodeFormat;
import com.seltarel.cloud.frame.CirclePageIndicator;
import com.seltarel.cloud.frame.ContentView;
import com.seltarel.cloud.frame.SendHttpCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.linphone.InCallActivity;
import org.linphone.IncomingCallActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.gcm.GCMessaging;

/**
 * Activity that also acts as the Linphone listener for call state, incoming messages and
 * registration, and as the state listener for chat messages it sends.
 */
public class HomeList extends FragmentActivity implements View.OnClickListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener,
LinphoneSimpleListener.LinphoneOnMessageReceivedListener,LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener, LinphoneChatMessage.StateListener{
	
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Created on the activity's thread and used only to post ScanTimeout, so the timeout runs on
	 * the UI thread alongside the broadcast receiver.
	 */
	private Handler handler = new Handler();

	private ViewPager viewPager1, viewPager2;
	private CirclePageIndicator indicator1, indicator2;
	private List<View> listViews1, listViews2;
	private ImageView bt_qr_code, bt_adddp, bt_setting;
	private CusPreference cp;
	private MyPagerAdapter adapter1, adapter2;
	private ProgressDialog mDialog_SPINNER;	
	/**
	 * Holds exactly two lists once a GetList response arrives: index 0 is the owned door phones
	 * and index 1 the shared ones. RefreshView and selFlag decoding both depend on that order.
	 */
	private ArrayList<ArrayList<HashMap<?, ?>>> dp_list; 	
	/**
	 * Encodes the tapped card as list*100+position, so 102 selects dp_list.get(1).get(2). It stays
	 * -1 until a card is tapped, and ProcessScan's outgoing branch reads it.
	 */
	private Integer selFlag;
	/**
	 * Non-null while a guarded command (login, delete, get or set camera, alarm list) is in
	 * flight. Any new guarded command is silently skipped until onPostExecute clears it.
	 */
	private HttpCommandTask mHttpCommandTask;
	/**
	 * True while a scan result is pending. The broadcast and the timeout both check and clear it,
	 * so ProcessScan runs once per scan, and whichever of the two arrives later does nothing.
	 */
	private boolean scanflag = false;
	/**
	 * False until the first RefreshView. That first refresh handles a pending push or IM call;
	 * after it, onResume takes over that job.
	 */
	private boolean homeDone = false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@SuppressLint("DefaultLocale")
		@Override
		public void onReceive(Context context, Intent intent){
			// Only "Scan_Done" is registered for, and it is acted on only while a scan is pending.
			if(intent.getAction().equals("Scan_Done")){
				if(scanflag){
					
					scanflag = false;
					// ScanServer is stopped before the result is processed, since the scan is
					// finished.
					Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
					stopService(intent_startService);
					
					ProcessScan(false);
					Log.v(TAG, "Scan Success");
				}
			}
		}
	};
	/**
	 * Posted 3000 ms after a scan starts on Wi-Fi and 500 ms after one starts on any other
	 * network. ProcessScan(true) then skips the MAC lookup, so the call goes through the sipId.
	 */
	private Runnable ScanTimeout = new Runnable(){
		@Override
		public void run() {
			if(scanflag){
				scanflag = false;
				ProcessScan(true);
				Log.v(TAG, "Scan timeout");
			}
		}
	};
	private BuilderAdapter mBuilderAdapter;
	private ArrayList<String> list_string;	
	private String Mac;
	private HashMap<?, ?> cam_map;
	private String cam_name;
	private HashMap<?, ?> alarm_map;

	public static final boolean isInstanciated() {return instance != null;}
	/**
	 * Returns the live activity set in onCreate and cleared in onDestroy. It throws instead of
	 * returning null, so callers should check isInstanciated first.
	 */
	public static final HomeList instance() {
		if (instance != null)
			return instance;
		throw new RuntimeException("HomeList not instantiated yet");
	}

	/**
	 * The lists and adapters are built before FindView and SetListener, because SetListener
	 * attaches the adapters to the pagers. The login that follows fills the lists through its
	 * response.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.doorguard_homelist);
		
		instance = this;

		selFlag = -1;
		cp = ((SharedClassApp) getApplication()).getAppPref();
		mDialog_SPINNER = new ProgressDialog(this);
		mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		dp_list = new ArrayList<ArrayList<HashMap<?,?>>>();
		list_string = new ArrayList<String>();
		mBuilderAdapter = new BuilderAdapter(this,0,list_string);
		listViews1 = new ArrayList<View>();
		listViews2 = new ArrayList<View>();
		
		
		adapter1 = new MyPagerAdapter(listViews1);
		adapter2 = new MyPagerAdapter(listViews2);
				
		///////BroadCast
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("Scan_Done");
		// Registered here and unregistered in onDestroy, so scan results are received for the
		// whole life of the activity.
		this.registerReceiver(mBroadcastReceiver, mFilter);
		
		
		FindView();
		SetListener();
		
		
		//Help//
		if(!cp.getHelp()){
			// The flag is stored before the help screen starts, so help appears only on the first
			// creation with that preference unset.
			cp.setHelp(true);
			Intent i = new Intent(this, helpView.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		
		Log.v("LIFE CYCLE", "On Create");
		// Login runs once per creation. Its success response stores the SIP credentials and then
		// requests the door phone list.
		LoginCommand();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Without a SIP account the user is sent to DoorGuardRLView and this activity finishes.
		// The return skips the Linphone listener setup and the list refresh below.
		if(!cp.getSipAccHave()){
			cp.setLoginFlag(false);
			Intent i = new Intent(this, DoorGuardRLView.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}
		
		//Phone
		LinphoneManager.removeListener(this);
		LinphoneManager.addListener(this);
		LinphoneManager.getInstance().changeStatusToOnline();
		

		
		// Checked in priority order: an active call reopens the in-call screen, a ringing call
		// reopens the incoming screen, and otherwise a pending push or IM call is shown, but only
		// once the list has loaded.
		if(AppDelegate.InCalling){
			startVideoActivity(null);
			Log.v(TAG, "\u5699\u8ab2\u52d5\u6642\uff0c\u5699\u7de9\u5699\u778c\u5699\u8e1d\u856d\u807d\u5699\u8e1d\u856d\u5699\u7480,\u5699\u7ba0\u5699\u769a");
		}else if(AppDelegate.Ring){
			Intent i = new Intent(this, IncomingCallActivity.instance().getClass());
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putString("name", cam_name);
			i.putExtras(bundle);
			startActivity(i);
			Log.v(TAG, "\u5699\u8ab2\u52d5\u6642\uff0c\u5699\u7de9\u5699\u778c\u5699\u78ba\u5699\u7aae\u5699\u8e1d\u856d\u5699\u7480,\u5699\u7ba0\u5699\u769a");
			
		}else if(homeDone){
			// A push call is shown only when no IM or outgoing call is active. If one is, the push
			// flag is dropped and nothing is shown.
			if(AppDelegate.PushCall){
				if(!AppDelegate.ImCall && !AppDelegate.OutCall){
					AppDelegate.ImCall = false;
					AppDelegate.OutCall = false;
					AppDelegate.PushCall = true;
					cp.setMac(AppDelegate.Push_MAC);
					InComingView();
				}else{
					AppDelegate.PushCall = false;
				}
				Log.v(TAG, "\u5699\u8e1d\u856d\u5699\u8e1d\u856dPush");
			}else if(AppDelegate.ImCall){
				
				// Finds the door phone whose sipId equals the caller number, skipping "title" and
				// empty MACs. If several match, the last one wins. Unlike RefreshView's branch,
				// this one leaves cam_name unchanged.
				if(dp_list.size()>0)
					for(ArrayList<HashMap<?,?>> ary:dp_list)
						if(ary.size()>0)
							for(HashMap<?,?> map:ary){
								if(!map.get("cameraMac").toString().toLowerCase().equals("title") &&
									!map.get("cameraMac").toString().toLowerCase().equals(""))
									if(map.get("sipId").toString().equals(AppDelegate.CallNumber)){
										cp.setMac(map.get("cameraMac").toString());
										Mac = map.get("cameraMac").toString();
									}
							}
				
				// The IM call is shown only when no push or outgoing call is active. Otherwise the
				// IM flag is cleared.
				if(!AppDelegate.PushCall && !AppDelegate.OutCall){
					AppDelegate.ImCall = true;
					AppDelegate.OutCall = false;
					AppDelegate.PushCall = false;
					InComingView();
				}else{
					AppDelegate.ImCall = false;
				}
				Log.v(TAG, "\u5699\u8e1d\u856d\u5699\u8e1d\u856dIm");
			}
			
			
		}
		
		// The alert appears once, and the flag is then cleared so the next resume does not show it
		// again.
		if(AppDelegate.callhasbeenanswer){
			Log.v(TAG, "Show has been");
			ShowAlert(getString(R.string.error_title), getString(R.string.call_has_answer), 0);
			AppDelegate.callhasbeenanswer = false;
		}
		
		// After a failed call the connection alert is shown and the list refresh is skipped for
		// this resume. Otherwise the list is fetched on every resume, and that request is not
		// guarded by mHttpCommandTask.
		if(AppDelegate.ErrorCall){
			ShowAlert(getString(R.string.error_title), getString(R.string.dp_n_con), 0);				
			AppDelegate.ErrorCall = false;
		}else
			GetListCommand();
		
		Log.v(TAG, "AppDelegate.PushCall="+AppDelegate.PushCall);
		Log.v("LIFE CYCLE", "On Resume");
	}
	
	
	
	@SuppressLint("InflateParams")
	private void FindView(){
		bt_qr_code = (ImageView)findViewById(R.id.qr_code);
		bt_adddp = (ImageView)findViewById(R.id.add_dp);
		bt_setting = (ImageView)findViewById(R.id.bt_setting);
		viewPager1 = (ViewPager) findViewById(R.id.ViewPager1);
		viewPager2 = (ViewPager) findViewById(R.id.ViewPager2);
		indicator1 = (CirclePageIndicator) findViewById(R.id.indicator1);
		indicator2 = (CirclePageIndicator) findViewById(R.id.indicator2);
		
	}
	
	private void SetListener(){
		bt_qr_code.setOnClickListener(this);
		bt_adddp.setOnClickListener(this);
		bt_setting.setOnClickListener(this);
		viewPager1.setAdapter(adapter1);
		viewPager2.setAdapter(adapter2);
		viewPager1.setCurrentItem(0);
		viewPager2.setCurrentItem(0);
		indicator1.setViewPager(viewPager1);
		indicator2.setViewPager(viewPager2);
		
	}
	/**
	 * Rebuilds both pagers from dp_list, which must already hold its two entries. The same view
	 * lists are cleared and refilled, and new adapters are created and attached.
	 */
	private void RefreshView(){
		Log.v(TAG,"refresh");
		viewPager1.removeAllViews();
		viewPager2.removeAllViews();
		listViews1.clear();
		listViews2.clear();	
		
		// Owned cards get the menu button handler and the call handler. The image follows the
		// model: DP106, DP107 and WP101 have their own images, and any other model falls back to
		// the dp104 image.
		for (int i = 0; i < dp_list.get(0).size(); i++) {
			ContentView view = new ContentView(this, i);
			ArrayList<HashMap<?, ?>> own_ary = dp_list.get(0);
			HashMap<?, ?> map = own_ary.get(i);
			view.SetName(map.get("cameraName").toString());
			view.SetMac(map.get("cameraMac").toString());
			
			view.SetButtonDown(bt_down);			
			view.SetlayoutDown(layout_down);
			if (map.get("model").toString().equals("DP106")){
				view.SetImage(getResources().getDrawable(R.drawable.dp106));
			}else if (map.get("model").toString().equals("DP107")){
				view.SetImage(getResources().getDrawable(R.drawable.dp107));	
			}else if (map.get("model").toString().equals("WP101")){
				view.SetImage(getResources().getDrawable(R.drawable.wp101));
			}			
			else
				view.SetImage(getResources().getDrawable(R.drawable.dp104));
			listViews1.add(view.getView());
		}

		// With no owned door phones, a single placeholder card is shown with a hint text, a hidden
		// button and an empty MAC. An empty MAC makes a tap on it do nothing in layout_down. The
		// shared pager gets no placeholder and simply has zero pages.
		if(dp_list.get(0).size() == 0){
			ContentView view = new ContentView(this, 0);
			view.SetNoView();
			view.SetName(getString(R.string.no_dp_add_dp));
			view.SetMac("");
			view.SetButtonHidden(true);
			listViews1.add(view.getView());
			
		}
		
		
		// Shared cards are built with i+100, matching the selFlag decoding, and have their menu
		// button hidden, so only owned door phones can be renamed, shared or deleted.
		for (int i = 0; i < dp_list.get(1).size(); i++) {
			ContentView view = new ContentView(this, i+100);
			ArrayList<HashMap<?, ?>> own_ary = dp_list.get(1);
			HashMap<?, ?> map = own_ary.get(i);
			view.SetName(map.get("cameraName").toString());
			view.SetMac(map.get("cameraMac").toString());
			view.SetButtonHidden(true);
			view.SetlayoutDown(layout_down);
			if (map.get("model").toString().equals("DP106")){
				view.SetImage(getResources().getDrawable(R.drawable.dp106));
			}else if (map.get("model").toString().equals("DP107")){
				view.SetImage(getResources().getDrawable(R.drawable.dp107));
			}else if (map.get("model").toString().equals("WP101")){
				view.SetImage(getResources().getDrawable(R.drawable.wp101));
			}				
			else
			view.SetImage(getResources().getDrawable(R.drawable.dp104));
			listViews2.add(view.getView());
		}
		// Fresh adapters on each refresh, together with POSITION_NONE, make the pagers and
		// indicators drop every old page and start again at page 0.
		adapter1 = new MyPagerAdapter(listViews1);
		adapter2 = new MyPagerAdapter(listViews2);	
		
		viewPager1.setAdapter(adapter1);
		viewPager2.setAdapter(adapter2);
		viewPager1.setCurrentItem(0);
		viewPager2.setCurrentItem(0);
		indicator1.setViewPager(viewPager1);
		indicator2.setViewPager(viewPager2);			
		adapter1.notifyDataSetChanged();
		adapter2.notifyDataSetChanged();
		
		// Runs only after the first list load, so a call that arrived by push or IM before the
		// list existed can now be matched to a door phone. This branch also sets cam_name for the
		// call screens.
		if(!homeDone){
			if(AppDelegate.PushCall){
				if(!AppDelegate.ImCall && !AppDelegate.OutCall){
					AppDelegate.ImCall = false;
					AppDelegate.OutCall = false;
					AppDelegate.PushCall = true;
					cp.setMac(AppDelegate.Push_MAC);
					InComingView();
				}else{
					AppDelegate.PushCall = false;
				}
				Log.v(TAG, "\u5699\u8ab2\u52d5\u6bb7\u856d,\u5699\u8e1d\u856d\u5699\u8e1d\u856dPush");
			}else if(AppDelegate.ImCall){
				if(dp_list.size()>0)
					for(ArrayList<HashMap<?,?>> ary:dp_list)
						if(ary.size()>0)
							for(HashMap<?,?> map:ary){
								if(!map.get("cameraMac").toString().toLowerCase().equals("title") &&
									!map.get("cameraMac").toString().toLowerCase().equals(""))
									if(map.get("sipId").toString().equals(AppDelegate.CallNumber)){
										cp.setMac(map.get("cameraMac").toString());
										Mac = map.get("cameraMac").toString();
										cam_name  = map.get("cameraName").toString();
									}
							}
				if(!AppDelegate.PushCall && !AppDelegate.OutCall){
					AppDelegate.ImCall = true;
					AppDelegate.OutCall = false;
					AppDelegate.PushCall = false;
					InComingView();
				}else{
					AppDelegate.ImCall = false;
				}
				Log.v(TAG, "\u5699\u8ab2\u52d5\u6bb7\u856d,\u5699\u8e1d\u856d\u5699\u8e1d\u856dIm");
			}
			homeDone = true;
		}
	}
	
	
	/**
	 * Called once per scan with timeout true when no scan result arrived in time. It chooses the
	 * call route from the current AppDelegate mode and dismisses the spinner at the end in every
	 * case.
	 */
	private void ProcessScan(boolean timeout){
		
		if(AppDelegate.OutCall){
			boolean Find = false;
			AppDelegate.P2P_Mode = false;
			
			// Decodes selFlag into a list and position, for example 3 gives own entry 3.
			// CallNumber defaults to that entry's sipId, so the call goes through the server
			// unless the scan finds the device.
			HashMap<?,?> dp_map = dp_list.get(selFlag/100).get(selFlag%100);
			
			String incall_mac = dp_map.get("cameraMac").toString().toLowerCase();
			String incall_name = dp_map.get("cameraName").toString();
			AppDelegate.CallNumber  = dp_map.get("sipId").toString();
			
			
			// After a timeout the scanned list is not consulted, so Find stays false and P2P_Mode
			// ends false.
			if(timeout){				
			}else{
				ArrayList<HashMap<String,String>> dps = new ArrayList<HashMap<String,String>>();
				((SharedClassApp)getApplication()).getDoorPhones(dps);
				if(dps.size()>0)
					for(HashMap<String,String> map:dps){
						if(map.get("MAC").toLowerCase().equalsIgnoreCase(incall_mac)){
							Find = true;
							AppDelegate.CallNumber = "sip:"+map.get("IP").toString();
							break;
						}
					}
			}
			
			AppDelegate.P2P_Mode = Find;
			
			// cam_name is set before dialing because startVideoActivity, reached from the
			// OutgoingInit callback, passes it to InCallActivity.
			cam_name = incall_name;
			LinphoneManager.getInstance().newOutgoingCall(AppDelegate.CallNumber, AppDelegate.CallNumber);
			Log.v(TAG, "scan-call out call");
			
		}else{
			// For an IM call nothing is dialed here. The caller is matched by sipId to get the MAC
			// and name, and the route and name are handed to the incoming call screen.
			if(AppDelegate.ImCall){
				
					AppDelegate.P2P_Mode = false;
					String incall_mac = "";
					String incall_name = "";
					
					if(dp_list.size()>0)
						for(ArrayList<HashMap<?,?>> ary:dp_list)
							if(ary.size()>0)
								for(HashMap<?,?> map:ary){
									if(!map.get("cameraMac").toString().toLowerCase().equals("title") &&
										!map.get("cameraMac").toString().toLowerCase().equals(""))
										if(map.get("sipId").toString().equals(AppDelegate.CallNumber)){
											incall_mac = map.get("cameraMac").toString();
											incall_name = map.get("cameraName").toString();
											cp.setMac(map.get("cameraMac").toString());
											Mac = map.get("cameraMac").toString();
										}
								}
				
					// If no door phone has the caller's sipId, P2P stays off and the incoming
					// screen gets an empty name.
					if(incall_mac.equals("")){
						AppDelegate.P2P_Mode = false;
						IncomingCallActivity.instance().setName(incall_name);
					}else{
						boolean Find = false;
						
						if(timeout){						
						}else{
							ArrayList<HashMap<String,String>> dps = new ArrayList<HashMap<String,String>>();
							((SharedClassApp)getApplication()).getDoorPhones(dps);
							for(HashMap<?,?> map:dps){
								if(map.get("MAC").toString().toLowerCase().equalsIgnoreCase(incall_mac)){
									Find = true;
									AppDelegate.CallNumber = "sip:"+map.get("IP").toString();
									Log.v("DDTAG", "CallNumber="+AppDelegate.CallNumber);
									break;
								}
							}
						}
						Log.v("DDTAG", "CallNumber="+AppDelegate.CallNumber);
						Log.v("DDTAG", "Find="+Find);
						AppDelegate.P2P_Mode = Find;
						Log.v("DDTAG", "InCallname="+incall_name);
						IncomingCallActivity.instance().setName(incall_name);
					}
					cam_name = incall_name;
					Log.v("DDTAG", "InCallname="+incall_name);
					Log.v(TAG, "scan-im call");
				
			}else{
				// For a push call the MAC comes from the push itself. The name is looked up by MAC
				// across both lists; the break ends only the inner loop, so a later match in the
				// second list overwrites the name.
				if(AppDelegate.PushCall){
					String incall_mac = AppDelegate.Push_MAC;
					String incall_name = "";
					boolean Find = false;
					Log.v("DDTAG", "p2p CallNumber="+AppDelegate.CallNumber);
					Log.v("DDTAG", "p2p push mac="+AppDelegate.Push_MAC);
					if(timeout){
						
					}else{
						ArrayList<HashMap<String,String>> dps = new ArrayList<HashMap<String,String>>();
						((SharedClassApp)getApplication()).getDoorPhones(dps);
						for(HashMap<?,?> map:dps){
							if(map.get("MAC").toString().toLowerCase().equalsIgnoreCase(incall_mac)){
								Find = true;
								AppDelegate.CallNumber = "sip:"+map.get("IP").toString();
								Log.v("DDTAG", "p2p find CallNumber="+AppDelegate.CallNumber);
								break;
							}
						}
					}
					
					if(dp_list.size()>0)
						for(ArrayList<HashMap<?,?>> ary:dp_list)
							if(ary.size()>0)
								for(HashMap<?,?> map:ary){
									Log.v("DDTAG", "incall_mac : cameraMac="+incall_mac+" : "+map.get("cameraMac").toString());
									if(map.get("cameraMac").toString().toLowerCase().equalsIgnoreCase(incall_mac)){
										incall_name = map.get("cameraName").toString();
										Log.v("DDTAG", "name done="+incall_name);
										break;
									}
								}
					
					AppDelegate.P2P_Mode = Find;
					IncomingCallActivity.instance().setName(incall_name);
					cam_name = incall_name;
					Log.v(TAG, "scan-push call");
				}
			}			
		}
		mDialog_SPINNER.dismiss();
	}
	

	//	網路是否暢通
	public String CheckNetworkState(){
		// Callers compare the result only against "WiFi", to choose between starting a local scan
		// and a short timeout.
		String Net = "unknow";
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
		// Mobile data is checked first, so when both networks are up the result is "234G", not
		// "WiFi". If neither is connected or connecting, the result is "unknow". A device without
		// one of the networks, such as a Wi-Fi-only tablet, has no info for it.
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState(); //mobile 3G Data Network  
		NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState(); //wifi  		
		if(mobile == NetworkInfo.State.CONNECTED||mobile==NetworkInfo.State.CONNECTING){
			Log.v("NEET", "2G 3G 4G");
			Net = "234G";
		}else if(wifi==NetworkInfo.State.CONNECTED||wifi==NetworkInfo.State.CONNECTING){
			Log.v("NEET", "WiFi");
			Net =  "WiFi";
		}
		return Net;
	}


	
	/**
	 * Wraps the caller's view list by reference, so RefreshView's clear and refill of listViews1
	 * and listViews2 is what the pager sees.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List<View> mListView;

		private MyPagerAdapter(List<View> listView) {
			mListView = listView;
			Log.v(TAG,"notify change");
		}

		@Override
		public int getCount() {
			return mListView.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
		    //Causes all pages to be recreated when
		    //notifyDataSetChanged is called
		    return POSITION_NONE; 
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * When the list has been cleared or has shrunk since this page was added, the position is
		 * out of range. The exception is logged and the stale page is left to the pager.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			try{
			((ViewGroup) container).removeView(mListView.get(position));
			}catch(IndexOutOfBoundsException e){
				Log.v(TAG,e.toString());
			}
		}

		/**
		 * The page view itself is returned as the key, which is why isViewFromObject compares by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewGroup) container).addView(mListView.get(position), 0);
			return mListView.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		/**
		 * No pager state is saved, so a restored pager starts from the rebuilt list.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, ActivityMenuView.class);
		startActivity(i);
		finish();
	}

	private static HomeList instance;

	private OrientationEventListener mOrientationHelper;
	/**
	 * Last bucketed device angle. It starts as unknown so the first real reading is always
	 * applied.
	 */
	private int mAlwaysChangingPhoneAngle = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Request code used when the in-call screen is started.
	 */
	private static final int CALL_ACTIVITY = 19;
	
	@Override
	protected void onDestroy() {
		LinphoneManager.removeListener(this);

		if (mOrientationHelper != null) {
			mOrientationHelper.disable();
			mOrientationHelper = null;
		}

		unregisterReceiver(mBroadcastReceiver);
		
		Log.v("LIFE CYCLE", "on Destroy");
		instance = null;
		
		super.onDestroy();
	}	
	protected void onPause() {
		Log.v("LIFE CYCLE", "on Pause");
		super.onPause();
	}
	
	
	/**
	 * Arguments after the URL are name/value pairs. This request neither checks nor sets
	 * mHttpCommandTask, so it can run alongside a guarded command, and its response dismisses the
	 * spinner.
	 */
	private void GetListCommand(){
		new HttpCommandTask().execute(
				AppDelegate.GetListApi(),
				"userId", cp.getId(),
				"userPwd", cp.getPwd(),
				"lang", getString(R.string.language));
		Log.v(TAG,"Run GetList");
	}	
	
	
	private void LoginCommand(){
		// versionName stays empty if the package lookup fails. The spinner shown here is left up
		// by the login response and closed by the list response that follows a successful login.
		if(mHttpCommandTask == null ){
			String verName = "";
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				verName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			mDialog_SPINNER.setMessage(getString(R.string.loggin));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(AppDelegate.GetLoginApi(),
					"userAcc", cp.getAcc(),
					"userPwd", cp.getPwd(),
					"pid", GCMessaging.getRegistrationId(this),
					"device", Build.MANUFACTURER + " " + Build.MODEL,
					"os", "Android "+ Build.VERSION.RELEASE,
					"app", verName,
					"lang", getString(R.string.language));
			Log.v(TAG,"Run Login");
		}
	}	
	/**
	 * Removes the door phone from the owned list on the server ("act" is "subtract"). Success
	 * reloads the list.
	 */
	private void DelCamCommand(String mac){
		if(mHttpCommandTask == null ){
			mDialog_SPINNER.setMessage(getString(R.string.deleteing));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(AppDelegate.SetOwnedCamApi(),
					"userId", cp.getId(),
					"userPwd", cp.getPwd(),
					"camData", mac,
					"act", "subtract",
					"lang", getString(R.string.language));
			Log.v(TAG,"Run DelCam");
		}
	}
	/**
	 * Fetches the door phone's settings. The response opens the rename dialog, so renaming always
	 * starts here.
	 */
	private void GetCamCommand(String mac){
		if(mHttpCommandTask == null ){
			mDialog_SPINNER.setMessage(getString(R.string.loading));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(AppDelegate.GetCamSettingApi(),
					"userId", cp.getId(),
					"userPwd", cp.getPwd(),
					"mac", mac,
					"lang", getString(R.string.language));
			Log.v(TAG,"Run GetCam Cmd");
		}
	}	
	/**
	 * Needs cam_map from an earlier GetCamSetting response. Every setting is sent back as it was
	 * received and only the name changes.
	 */
	private void SetCamCommand(String name){
		if(mHttpCommandTask == null ){
			mDialog_SPINNER.setMessage(getString(R.string.saving));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(AppDelegate.SetCamSettingApi(),
					"userId", cp.getId(),
					"userPwd", cp.getPwd(),
					"mac", cam_map.get("mac").toString(),
					"cameraName", name,
					"enableAlarm", cam_map.get("enableAlarm").toString(),
					"enableCameraMic", cam_map.get("enableCameraMic").toString(),
					"enableCameraSpeaker", cam_map.get("enableCameraSpeaker").toString(),
					"nvrManualStart", cam_map.get("nvrManualStart").toString(),
					"nvrMode", cam_map.get("nvrMode").toString(),
					"nvrSchedule", cam_map.get("nvrSchedule").toString(),
					"lang", getString(R.string.language));
			Log.v(TAG,"Run SetCam Cmd");
		}
	}	
	/**
	 * The response stores the first alarm's id and camera MAC in preferences and in Mac.
	 */
	private void GetalarmData(){
		if(mHttpCommandTask == null ){
			mDialog_SPINNER.setMessage(getString(R.string.saving));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(AppDelegate.ServerAddress+"GetAlarmList",
					"userId", cp.getId(),
					"userPwd", cp.getPwd(),
					"offset", "0",
					"lang", getString(R.string.language));
			Log.v(TAG,"Run GetAlarmList CAid");
		}
	}
	
	
	private View.OnClickListener layout_down = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.v(TAG,"view tag="+v.getTag());
			
			// The card's tag holds its list*100+position code, for example a tag of 101 means the
			// second shared door phone.
			selFlag = (Integer)v.getTag();
			
			Log.v(TAG,"selFlag="+String.valueOf(selFlag));
			HashMap<?, ?> dp_map = dp_list.get(selFlag/100).get(selFlag%100);
			
			// Placeholder cards have an empty MAC, and entries with the MAC "title" are skipped
			// too. The comparison here is case-sensitive, unlike the lowercased checks elsewhere.
			if(!dp_map.get("cameraMac").toString().equals("title") && !dp_map.get("cameraMac").toString().equals("")){
				// On Wi-Fi, ScanServer looks for the door phone locally for up to 3000 ms. On
				// other networks no scan runs and the 500 ms timeout leads straight to a call
				// through the server.
				if(CheckNetworkState().equals("WiFi")){
					scanflag = true;
					handler.postDelayed(ScanTimeout, 3000);
					Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
					startService(intent_startService);
					
					AppDelegate.OutCall = true;
					AppDelegate.ImCall = false;
					AppDelegate.PushCall = false;
					
					mDialog_SPINNER.setMessage(getString(R.string.connecting));
					mDialog_SPINNER.show();
					// The spinner cannot be cancelled, so it stays until ProcessScan dismisses it.
					mDialog_SPINNER.setCancelable(false);
					
				}else{
					scanflag = true;
					handler.postDelayed(ScanTimeout, 500);
					
					AppDelegate.OutCall = true;
					AppDelegate.ImCall = false;
					AppDelegate.PushCall = false;
					
					mDialog_SPINNER.setMessage(getString(R.string.connecting));
					mDialog_SPINNER.show();
					mDialog_SPINNER.setCancelable(false);

				}
			}
			
		}		
	};
	
	private View.OnClickListener bt_down = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Only owned cards carry this handler, so the tag is a plain position in
			// dp_list.get(0).
			final Integer position = (Integer)v.getTag();
			final HashMap<?, ?> dp_map = dp_list.get(0).get(position);
			
			list_string.clear();
			// The fourth menu entry, Wi-Fi setting, is offered only for DP104W, DP105, DP106 and
			// DP107. The list is cleared first because the adapter shares list_string.
			if(dp_map.get("model").toString().equalsIgnoreCase("DP104W") || 
					dp_map.get("model").toString().equalsIgnoreCase("DP105") || 
					dp_map.get("model").toString().equalsIgnoreCase("DP106") || 
					dp_map.get("model").toString().equalsIgnoreCase("DP107")){
				list_string.add(getString(R.string.re_dp_name));
				list_string.add(getString(R.string.share_set));
				list_string.add(getString(R.string.del_dp));
				list_string.add("WiFi Setting"+getString(R.string.setting));
			}else{
				list_string.add(getString(R.string.re_dp_name));
				list_string.add(getString(R.string.share_set));
				list_string.add(getString(R.string.del_dp));
			}
			mBuilderAdapter.notifyDataSetChanged();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeList.this);
			builder.setAdapter(mBuilderAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.v(TAG,"position="+String.valueOf(position)+" , which="+which);
               	 	// "which" follows the menu order: 0 rename, 1 share, 2 delete, 3 Wi-Fi
               	 	// setting.
               	 	if (which == 0) {
               			 	GetCamCommand(dp_map.get("cameraMac").toString());
               	 		}
               	 		else if (which == 1) {
               	 			// Opens the sharing screen with this door phone's MAC and sipId.
               	 			Intent intent = new Intent();
               	 			Bundle bundle = new Bundle();
               	 			bundle.putString("mac", dp_map.get("cameraMac").toString());
               	 			bundle.putString("sip", dp_map.get("sipId").toString());
               	 			
							intent.putExtras(bundle);
							intent.setClass(HomeList.this, ViewList.class);
							startActivity(intent);
               	 		}
               	 		else if (which == 2) {
               	 			// Deletion goes through a confirmation dialog, and only OK sends the
               	 			// delete command.
               	 			new AlertDialog.Builder(HomeList.this)
               	 			.setTitle(getString(R.string.delete)+"DoorPhone")
               	 			.setMessage(getString(R.string.sdel_dp))
               	 			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                   	 			@Override
                   	 			public void onClick(DialogInterface dialog, int whichButton) {
           							DelCamCommand(dp_map.get("cameraMac").toString());
               	 				}
               	 			})
               	 			.setNegativeButton(getString(R.string.cancel), null)
               	 			.show();
               	 		}
               	 		else if (which == 3) {
               	 			// The model is checked again, so the fourth entry acts only for the
               	 			// models that were offered it.
               	 			if(dp_map.get("model").toString().equalsIgnoreCase("DP104W") || 
               	 					dp_map.get("model").toString().equalsIgnoreCase("DP105") || 
               	 					dp_map.get("model").toString().equalsIgnoreCase("DP106") || 
               	 					dp_map.get("model").toString().equalsIgnoreCase("DP107")){
               	 				WifiManager mainWifiObj = (WifiManager) getSystemService(Context.WIFI_SERVICE);
               	 				// Wi-Fi is switched on once, given 1500 ms, and WifiSetting opens
               	 				// only when it then reports enabled.
               	 				if(!mainWifiObj.isWifiEnabled()){
               	 					mainWifiObj.setWifiEnabled(true);
               	 					Toast.makeText(HomeList.this, "Wi-Fi\u5699\u7f77\u5699\u8ab2\u6b79\u856d", Toast.LENGTH_SHORT).show();
	               	 				try {
										Thread.sleep(1500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
               	 					if(!mainWifiObj.isWifiEnabled())
               	 						return;
               	 				}
               	 				
               	 				Intent intent = new Intent();
               	 				Bundle bundle = new Bundle();
               	 				bundle.putString("mac", dp_map.get("cameraMac").toString());
               	 				bundle.putString("model", dp_map.get("model").toString());
								intent.putExtras(bundle);
								intent.setClass(HomeList.this, WifiSetting.class);
								startActivity(intent);
               	 			}
               	 		}
					}			 
			});
			builder.create(); 
			builder.show();  
			
		}
	};
	
	
	@Override
	public void onClick(View v) {
		
		// Add opens AddDP, QR encodes the account name as a QR code, and settings opens DGSetting.
		// The add and settings screens receive this activity's intent data.
		if(v == bt_adddp){
			startActivity(new Intent().setClass(this, AddDP.class)
									.setData(getIntent().getData()));
		}
		else if(v == bt_qr_code){
			Intent intent = new Intent("com.google.zxing.my.ENCODE");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			intent.putExtra("ENCODE_DATA", cp.getAcc());
			intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
			startActivity(intent);
		}
		else if(v == bt_setting){
			startActivity(new Intent().setClass(this, DGSetting.class)
									.setData(getIntent().getData()));
		}
		
	}
	
	/**
	 * Runs one HTTP request off the UI thread. params[0] is the URL and the rest are name/value
	 * pairs; the URL is kept in fun so onPostExecute knows how to read the reply.
	 */
	private class HttpCommandTask extends AsyncTask<String, Void, Boolean> {
		String result, fun = "";
		@Override
		protected void onPreExecute() {super.onPreExecute();}
		@Override
		protected Boolean doInBackground(String... params) {
			boolean rc = false;
			Map<String,String> map = new HashMap<String,String>();
			fun = params[0];
			// Pairs are read as (params[1], params[2]), (params[3], params[4]) and so on, so (url,
			// "userId", "7", "lang", "en") gives {userId=7, lang=en}. A trailing name with no
			// value is dropped.
			for(int i = 2; i < params.length; i++,i++){
				map.put(params[i-1], params[i]);
			}
			try{
				// Any exception leaves result null, and the task then reports failure.
				result = SendHttpCommand.DG_Http(fun, map);
			}catch(Exception e){
				Log.v(TAG,"Catch");

			}
			if(result != null){
				rc = true;
				Log.v(TAG,"");
			}
			return rc;
		}
		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so the handlers below, such as the rename dialog, can start a new
			// guarded command.
			mHttpCommandTask = null;
			Log.v(TAG,"success="+success);
			if(success){
				JSONParser parser=new JSONParser();  
				try {
					Map<?, ?> data = (Map<?, ?>) parser.parse(result);
					HashMap<?, ?> result_map  = (HashMap<?, ?>) data.get("result");

					if (fun.equalsIgnoreCase(AppDelegate.GetLoginApi())){
						Log.v(TAG,"result_map="+result_map);
						// "C_ERx0000" is the code every branch treats as success. On login success
						// the user id and SIP account are saved, and the list request follows.
						if(result_map.get("code").toString().equals("C_ERx0000")){
							HashMap<?, ?> object_map  = (HashMap<?, ?>) data.get("object");
							cp.setId(object_map.get("userId").toString());
							cp.setSipId(object_map.get("sipId").toString());
							cp.setSipPwd(object_map.get("sipPwd").toString());
							cp.setSipAddr(object_map.get("sipServer").toString());
							GetListCommand();
							Log.d("alarmdata",cp.getId());
							Log.v(TAG,"Login success");
						}
					}
					else if (fun.equalsIgnoreCase(AppDelegate.GetListApi())){
						if(result_map.get("code").toString().equals("C_ERx0000")){
							HashMap<?, ?> object_map  = (HashMap<?, ?>) data.get("object");
							ArrayList<HashMap<?, ?>> own_array = (ArrayList<HashMap<?, ?>>) object_map.get("own");
							ArrayList<HashMap<?, ?>> view_array = (ArrayList<HashMap<?, ?>>) object_map.get("view");
							
														
							// Owned door phones go in first and shared ones second, matching the
							// index 0 and 1 that RefreshView and selFlag use.
							dp_list.clear();
							
							// The shared entry with this fixed MAC is removed. If it appears more
							// than once, only the last occurrence is removed.
							int delete_count = -1;
							for(int i = 0; i < view_array.size();i++){
								HashMap<?, ?> temp_view = view_array.get(i);
								if(temp_view.get("cameraMac").toString().equals("001A97018B87")){
									delete_count = i;
								}
							}
							if(delete_count >=0)
								view_array.remove(delete_count);
							dp_list.add(own_array);
							dp_list.add(view_array);
							
							// After a door phone is added, every owned door phone is sent a
							// "reload" message once, and the flag is reset.
							if(AppDelegate.AddFlag){//for add new dp reload self
								AppDelegate.AddFlag = false;
								for(HashMap<?, ?> map: own_array){
									SendSIPIM(map.get("sipId").toString(),"reload");
								}
							}
							
							RefreshView();
						}else{
							ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
						}
					}
					else if (fun.equalsIgnoreCase(AppDelegate.SetOwnedCamApi())){
						// A successful delete reloads the list so the card disappears.
						if(result_map.get("code").toString().equals("C_ERx0000")){
							GetListCommand();
						}else
							ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
					}
					else if (fun.equalsIgnoreCase(AppDelegate.SetCamSettingApi())){
						if(result_map.get("code").toString().equals("C_ERx0000")){
							ShowAlert(getString(R.string.success), getString(R.string.c_dp_name), 0);
							GetListCommand();
						}else
							ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
					}
					else if (fun.equalsIgnoreCase(AppDelegate.ServerAddress+"GetAlarmList")){
						if(result_map.get("code").toString().equals("C_ERx0000")){
							ArrayList<HashMap<?, ?>> object_data = (ArrayList<HashMap<?, ?>>) data.get("object");
							HashMap<?, ?> objectdata0 = object_data.get(0);
							cp.setalarmId(objectdata0.get("alarmId").toString());
							cp.setMac(objectdata0.get("cameraMac").toString());
							Mac = objectdata0.get("cameraMac").toString();
							Log.d("alarmId",objectdata0.get("alarmId").toString());
						}else
							ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
					}else if (fun.equalsIgnoreCase(AppDelegate.GetCamSettingApi())){
						if(result_map.get("code").toString().equals("C_ERx0000")){
							
							HashMap<?, ?> object_map  = (HashMap<?, ?>) data.get("object");
							// Copied into a String-keyed map so SetCamCommand can send the same
							// settings back.
							cam_map = new HashMap<String, String>((Map<? extends String, ? extends String>) object_map);
							
							View view = View.inflate(HomeList.this, R.layout.dialogdiew, null);
		               			final EditText uname_edit = (EditText) view.findViewById(R.id.dialog_set_auth_uname_txt);
		               			final EditText upwd_edit = (EditText) view.findViewById(R.id.dialog_set_auth_upwd_txt);
		               			upwd_edit.setVisibility(View.GONE);
		               			uname_edit.setText(cam_map.get("cameraName").toString());
		               			uname_edit.setSingleLine();
		               			AlertDialog.Builder builder = new AlertDialog.Builder(HomeList.this);
		               			builder.setTitle(getString(R.string.input_new_name));
		               			builder.setView(view);
		               			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		                   	 		@Override
		                   	 		public void onClick(DialogInterface dialog, int whichButton) {
		               					// An empty name is rejected with an alert and nothing is
		               					// sent.
		               					if(uname_edit.getText().length()>0){
		               						SetCamCommand(uname_edit.getText().toString());
		               					}else{
		               						ShowAlert(getString(R.string.error_title), getString(R.string.nameempty), 0);
		               					}
		                   	 		}
		               			});
		               			builder.setNegativeButton(getString(R.string.cancel), null);
		               			AlertDialog ad = builder.create();
		               			ad.show();
						}
					}
					
				} catch (ParseException e) {
					e.printStackTrace();
					ShowAlert(getString(R.string.con_error),getString(R.string.con_try),0);
				}
			}else{

				// A failed list request is retried at once, with no delay or limit. Any other
				// failure shows a connection error.
				if (fun.equalsIgnoreCase(AppDelegate.GetListApi()))
					GetListCommand();

				else
					ShowAlert(getString(R.string.con_error),getString(R.string.con_try),0);
			}
			// After login the spinner stays up so it covers the list request that follows.
			if(!fun.equalsIgnoreCase(AppDelegate.GetLoginApi()))
				mDialog_SPINNER.dismiss();
		}
	}
	
	/**
	 * Menu adapter for the door phone options. It shares list_string by reference, and bt_down
	 * refills that list before showing the dialog.
	 */
	public class BuilderAdapter extends ArrayAdapter<String> {
		ViewHolder viewHolder;
		private ArrayList<String> mode_ary;
		private LayoutInflater inflater;
	
		public BuilderAdapter(Context context, int textViewResourceId,ArrayList<String> arrayListItems) {
			super(context,textViewResourceId, arrayListItems);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mode_ary = arrayListItems;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the ViewHolder stored in the view's tag, so findViewById
			// runs only when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.simple_list_item_1,null);
				viewHolder = new ViewHolder();
				viewHolder.title  = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}			
			String mode = mode_ary.get(position);			
			viewHolder.title .setText(mode);
			
			return convertView;
		}
	
		private class ViewHolder {
			TextView title;
		}
	}
	
	/**
	 * With a tag of 1, OK reloads the list. Every call in this class passes 0, so OK only closes
	 * the alert.
	 */
	private void ShowAlert(String title,String Message,final Integer tag){
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(Message)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(tag == 1)
					GetListCommand();
			}
		})
		.show();
	}
	
	///////////////////////////////////////sip callback////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
		
	}
  //sip msg
	@Override
	public void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id1) {
		Log.v("MSG","message.getText()="+message.getText());
		// "status_call" starts an IM call only when no call mode is active. The sender's user name
		// becomes CallNumber, which is later matched against each door phone's sipId.
		if(message.getText().equalsIgnoreCase("status_call")){
			
			if(!AppDelegate.ImCall && !AppDelegate.PushCall && !AppDelegate.OutCall){
				AppDelegate.ImCall = true;
				AppDelegate.OutCall = false;
				AppDelegate.PushCall = false;
				AppDelegate.CallNumber  = from.getUserName();				
				InComingView();
			}
			else
				AppDelegate.ImCall = false;
			
			Log.v("Call State","Im Received");
		}
	}
	
	private void Call_to_number(LinphoneCall mCall){
		mCall.getRemoteAddress();
		
	}

	@Override//call state
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {

		// Every outgoing call, including the one ProcessScan places, opens the in-call screen from
		// this callback.
		if (state == LinphoneCall.State.OutgoingInit) {
			Log.v(TAG, "\u5699\u8e1d\u856d\u5699\u78bc");
			if(!AppDelegate.InCalling){
				AppDelegate.InCalling = true;
			}
			startVideoActivity(call);
			Log.v("Call State","OutgoingInit");
		} else if ( state == LinphoneCall.State.Connected) {
			Log.v("Call State","Connected");
		} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased) {
			// Any end, error or release of a call clears the in-call and ringing flags and every
			// call mode.
			if( AppDelegate.InCalling|| AppDelegate.Ring){
				AppDelegate.InCalling = false;
				AppDelegate.Ring = false;
			}
			AppDelegate.PushCall  =false;
			AppDelegate.ImCall  = false;
			AppDelegate.OutCall  = false;
			
			// These end messages are only logged. They change no state.
			if (message != null && message.equals("Call declined.")) {
				Log.v("Call State","Call declined");
			} else if (message != null && message.equals("Not Found")) {
				Log.v("Call State","Not Found");
			} else if (message != null && message.equals("Unsupported media type")) {
				Log.v("Call State","Unsupported media type");
			}
			// An Error state also sets ErrorCall, so the next onResume shows the connection alert.
			if(state == LinphoneCall.State.Error){
				AppDelegate.ErrorCall = true;
				Log.v("Call State","Error Call");
			}
			if(state == LinphoneCall.State.CallEnd){
				Log.v("Call State","CallEnd");
			}else if(state == LinphoneCall.State.CallReleased){
				Log.v("Call State","CallReleased");
			}
		}
		Log.v("Call State", "message="+message);
		
	}
	
	/**
	 * The orientation sensor starts with the call screen so that device rotation keeps reaching
	 * Linphone during the call.
	 */
	public void startVideoActivity(LinphoneCall currentCall){
		final Intent intent = new Intent(this, InCallActivity.class);
		intent.putExtra("VideoEnabled", true);
		intent.putExtra("name", cam_name);
		startOrientationSensor();
		startActivityForResult(intent, CALL_ACTIVITY);
	}
	
	/**
	 * One listener is created and then reused, and each call enables it again.
	 */
	private synchronized void startOrientationSensor() {
		if (mOrientationHelper == null) {
			mOrientationHelper = new LocalOrientationEventListener(this);
		}
		mOrientationHelper.enable();
	}
	
	private class LocalOrientationEventListener extends OrientationEventListener {
		public LocalOrientationEventListener(Context context) {super(context);}
		@Override
		public void onOrientationChanged(final int o) {
			if (o == OrientationEventListener.ORIENTATION_UNKNOWN){
				return;
			}
			
			// Angles fall into four buckets: below 45 or above 315 gives 0, 45 to 134 gives 90,
			// 135 to 224 gives 180, and the rest gives 270. Exactly 315 therefore counts as 270.
			int degrees = 270;
			if (o < 45 || o > 315){
				degrees = 0;
			}else if (o < 135) {
				degrees = 90;
			} else if (o < 225) {
				degrees = 180;
			}

			// Only a change of bucket goes any further, so small movements cause no call updates.
			if (mAlwaysChangingPhoneAngle == degrees){
				return;
			}
			
			mAlwaysChangingPhoneAngle = degrees;
			
			// The device angle is inverted for Linphone: 90 gives 270, 180 stays 180, and 0 stays
			// 0.
			int rotation = (360 - degrees) % 360;
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (lc != null) {
				lc.setDeviceRotation(rotation);
				LinphoneCall currentCall = lc.getCurrentCall();
				if (currentCall != null) {
					// The call is renegotiated only when it is sending camera video, so the new
					// rotation reaches the far end.
					if (currentCall.cameraEnabled() && currentCall.getCurrentParamsCopy().getVideoEnabled()) {
						lc.updateCall(currentCall, null);
						Log.v("DDTAG","HomeList view update call");
					}
				}
			}
		}
	}
	
	@Override
	public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg,LinphoneChatMessage.State state) {
		
	}
	/**
	 * Does nothing when the Linphone core is not available. This activity is passed as the message
	 * state listener.
	 */
	public void SendSIPIM(String sip_id,String msg_str){
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
   		 	LinphoneChatRoom chatRoom = lc.getOrCreateChatRoom(sip_id);
   		 	LinphoneChatMessage chatMessage = chatRoom.createLinphoneChatMessage(msg_str);
   		 	chatRoom.sendMessage(chatMessage, this);
   		 	Log.v(TAG,"send to "+sip_id+" "+msg_str);
		}
	}
	
	/**
	 * With do-not-disturb on, no incoming screen is shown and the call modes set by the callers
	 * are cleared.
	 */
	private void InComingView(){
		if(cp.getDisturb()){
			AppDelegate.ImCall = AppDelegate.OutCall = AppDelegate.PushCall = false;
		}else{
			Log.v(TAG,"incoming view");
			Log.v(TAG,"incoming view  MAC="+AppDelegate.Push_MAC);
			// The extras carry the stored alarm id and the push MAC, even for IM calls, and an
			// empty name. ProcessScan later supplies the name through setName.
			Intent i = new Intent(this, IncomingCallActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("alarmId" , cp.getalarmId());
			bundle.putString("Mac" , AppDelegate.Push_MAC);
			bundle.putString("name" , "");
			i.putExtras(bundle);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	/**
	 * Starts the same scan as a card tap but sets no call mode and shows no spinner. ProcessScan
	 * then acts on whatever call mode is already set.
	 */
	public void Scan(){
		if(CheckNetworkState().equals("WiFi")){
			scanflag = true;
			handler.postDelayed(ScanTimeout, 3000);
			Intent intent_startService = new Intent(HomeList.this, ScanServer.class);
			startService(intent_startService);
		}else{
			scanflag = true;
			handler.postDelayed(ScanTimeout, 500);
		}
	}


}
