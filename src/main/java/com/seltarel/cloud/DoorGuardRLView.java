/*
 * Presents a login and registration screen that posts account details to HTTP APIs and, after a
 * successful login, sets up a SIP account with the Linphone library. Button clicks either switch
 * between login and register modes through registerflag and RefreshView, or start LoginCommand,
 * RegisterCommand or ForgetCommand, each of which launches an HttpCommandTask only when none is
 * already running. The task sends the request in the background and then, on the UI thread, parses
 * the JSON reply, saves credentials in the shared CusPreference and shows an alert. When a login
 * reply's code matches the checked value, SipRegister stores the SIP account and polls
 * registration until a matching account reports registered, then opens HomeList.
 */
package com.seltarel.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.ha.ActivityMenuView;
import com.seltarel.cloud.frame.SendHttpCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.gcm.GCMessaging;
import org.linphone.ui.LedPreference;

public class DoorGuardRLView extends FragmentActivity implements View.OnClickListener
{
	private final String TAG = getClass().getSimpleName();
	/**
	 * Application-wide preference store from SharedClassApp; the login reply handler writes
	 * account and SIP details here, and the cancel and post-register paths read them back.
	 */
	private CusPreference 	cp;
	private ProgressDialog	mDialog_SPINNER;
	/**
	 * Non-null while a request is in flight. The three command methods do nothing while it is set,
	 * and onPostExecute clears it, so at most one request runs at a time and extra taps are
	 * dropped.
	 */
	private HttpCommandTask mHttpCommandTask;
	private EditText		edit_acc, edit_pwd;
	private RelativeLayout	r_login, r_register, r_cancel, r_sumit, r_forget;
	private ImageView		bt_Login, bt_Register, bt_Cancel, bt_Sumit, bt_Forget;
	private LinearLayout	layout_title, layout_add_title;
	private TextView		title, add_title;
	/**
	 * True in register mode, where cancel and submit are shown; false in login mode, where login,
	 * register and forget are shown. RefreshView reads it.
	 */
	private Boolean			registerflag;
	private LinphonePreferences mPrefs;
	/**
	 * Created on the UI thread, so the delayed re-checks posted by updateAccountLed run on that
	 * thread.
	 */
	private Handler 		mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.doorguard_rlview);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		cp = ((SharedClassApp) this.getApplication()).getAppPref();
		mDialog_SPINNER = new ProgressDialog(this);
    	mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Video calls, automatic acceptance of video requests, echo cancellation and a random port
		// are switched on in the shared Linphone preferences each time this screen is created.
		mPrefs = LinphonePreferences.instance();
		mPrefs.enableVideo(true);
		mPrefs.setInitiateVideoCall(true);
		mPrefs.setAutomaticallyAcceptVideoRequests(true);
		mPrefs.setEchoCancellation(true);
		mPrefs.useRandomPort(true);
		registerflag = false;
		FindView();
		SetListener();
		// Must follow FindView because it uses the layouts found there; registerflag starts false,
		// so login mode shows first.
		RefreshView();
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the registration repoll of updateAccountLed once the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void FindView()
	{
		CusPreference cp = ((SharedClassApp) this.getApplication()).getAppPref();
		layout_title		= (LinearLayout) 	findViewById(R.id.layout_text_title);
		layout_add_title 	= (LinearLayout) 	findViewById(R.id.layout_text_add_acc_title);
		title				= (TextView) 		findViewById(R.id.text_title);
		add_title			= (TextView) 		findViewById(R.id.text_add_acc_title);
		edit_acc			= (EditText) 		findViewById(R.id.edit_acc);
		// The fields start filled from the saved user account and password getters.
		edit_acc.setText(cp.getUserAccount());
		edit_pwd			= (EditText) 		findViewById(R.id.edit_pwd);
		edit_pwd.setText(cp.getUserPassword());
		bt_Login			= (ImageView)	 	findViewById(R.id.bt_login);
		bt_Register			= (ImageView) 		findViewById(R.id.bt_register);
		bt_Cancel			= (ImageView)		findViewById(R.id.bt_cancel);
		bt_Sumit			= (ImageView) 		findViewById(R.id.bt_sumit);
		bt_Forget			= (ImageView) 		findViewById(R.id.bt_forget);
		r_login 			= (RelativeLayout) 	findViewById(R.id.r_bt_login);
		r_register			= (RelativeLayout) 	findViewById(R.id.r_bt_register);
		r_cancel 			= (RelativeLayout) 	findViewById(R.id.r_bt_cancel);
		r_sumit				= (RelativeLayout) 	findViewById(R.id.r_bt_sumit);
		r_forget 			= (RelativeLayout) 	findViewById(R.id.r_bt_forget);
		
	}
	
	private void SetListener()
	{
		bt_Login.setOnClickListener(this);
		bt_Register.setOnClickListener(this);
		bt_Cancel.setOnClickListener(this);
		bt_Sumit.setOnClickListener(this);
		bt_Forget.setOnClickListener(this);
	}
	
	private void RefreshView()
	{
		// Each line gives its view the opposite visibility of its counterpart; INVISIBLE keeps the
		// view's space in the layout, so the screen does not reflow between modes.
		layout_title.setVisibility(registerflag?View.INVISIBLE:View.VISIBLE);
		layout_add_title.setVisibility(registerflag?View.VISIBLE:View.INVISIBLE);
		r_login.setVisibility(registerflag?View.INVISIBLE:View.VISIBLE);
		r_register.setVisibility(registerflag?View.INVISIBLE:View.VISIBLE);
		r_forget.setVisibility(registerflag?View.INVISIBLE:View.VISIBLE);
		r_cancel.setVisibility(registerflag?View.VISIBLE:View.INVISIBLE);
		r_sumit.setVisibility(registerflag?View.VISIBLE:View.INVISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		// Dispatch compares view identity with the image buttons registered in SetListener.
		if(v == bt_Register)
		{
			registerflag = true;
			RefreshView();
			// Fields are cleared so a new account is typed fresh; cancelling restores them from
			// cp.getAcc and cp.getPwd.
			edit_acc.setText("");
			edit_pwd.setText("");
		}
		else if(v == bt_Cancel)
		{
			registerflag = false;
			RefreshView();
			edit_acc.setText(cp.getAcc());
			edit_pwd.setText(cp.getPwd());
		}
		else if(v == bt_Login)
		{
			// Only non-empty length is checked here; the content itself is judged by the server
			// reply.
			if(edit_acc.getText().length()>0 && edit_pwd.getText().length()>0)
				LoginCommand();
			else
				ShowAlert(getString(R.string.error_title), getString(R.string.error_accpwd), 0);
		}
		else if(v == bt_Sumit)
		{
			if(edit_acc.getText().length()>0 && edit_pwd.getText().length()>0)
				RegisterCommand();
			else
				ShowAlert(getString(R.string.error_title), getString(R.string.error_accpwd), 0);
			
		}
		else if(v == bt_Forget)
		{
			// The forget flow needs the account field filled, then asks for an email in a dialog
			// that reuses the dialogdiew layout with its password field hidden.
			if(edit_acc.getText().length()>0)
			{
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.dialogdiew, null);
				final EditText uname_edit = (EditText)textEntryView.findViewById(R.id.dialog_set_auth_uname_txt);
				final EditText dialog_set_auth_upwd_txt = (EditText)textEntryView.findViewById(R.id.dialog_set_auth_upwd_txt);
				dialog_set_auth_upwd_txt.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.inputemail));
				builder.setView(textEntryView);
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// An empty email shows an error alert instead of sending; the input dialog
						// closes either way.
						if(uname_edit.getText().length()>0)
							ForgetCommand(uname_edit.getText().toString());
						else
							ShowAlert(getString(R.string.error_title), getString(R.string.emailempty), 0);
						
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					// The negative button only closes the dialog.
					public void onClick(DialogInterface dialog, int which)
					{}
				});
				builder.create().show();
			}
			else
				ShowAlert(getString(R.string.error_title), getString(R.string.accempty), 0);
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back always opens ActivityMenuView and finishes this screen, rather than returning to
		// the previous entry in the back stack.
		startActivity(new Intent(this,
				ActivityMenuView.class));
		finish();
	}
	
	private void LoginCommand()
	{
		if (mHttpCommandTask == null) 
		{
			// Stays empty if the package lookup fails, and the login is still sent with an empty
			// "app" value.
			String verName = "";
	        try 
	        {
				PackageInfo packageInfo = getPackageManager()
				    .getPackageInfo(getPackageName(), 0);
				verName = packageInfo.versionName;
				Log.v(TAG, "verName="+verName);
				Log.v(TAG, "GCMessaging.getRegistrationId(this)="+GCMessaging.getRegistrationId(DoorGuardRLView.this));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			mDialog_SPINNER.setMessage(getString(R.string.loggin));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			// The first argument is the API name, followed by key/value pairs that doInBackground
			// pairs up in order, so every key must be directly followed by its value; "pid"
			// carries the GCM registration id.
			mHttpCommandTask.execute(
					AppDelegate.GetLoginApi(),
					"userAcc", edit_acc.getText().toString(),
					"userPwd", edit_pwd.getText().toString(),
					"pid", GCMessaging.getRegistrationId(DoorGuardRLView.this), 
					"device", Build.MANUFACTURER+" "+Build.MODEL,
					"os", "Android "+ android.os.Build.VERSION.RELEASE,
					"app", verName,
					"lang", getString(R.string.language));
		}
	}
	
	private void RegisterCommand()
	{
		if (mHttpCommandTask == null) 
		{
			mDialog_SPINNER.setMessage(getString(R.string.registering));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(
					AppDelegate.GetRegisterApi(),
					"userAcc", edit_acc.getText().toString(),
					"userPwd", edit_pwd.getText().toString(),
					"lang", getString(R.string.language));
		}
	}
	
	private void ForgetCommand(String email)
	{
		if (mHttpCommandTask == null) 
		{
			mDialog_SPINNER.setMessage(getString(R.string.pwait));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(
					AppDelegate.GetForgetApi(),
					"userAcc", edit_acc.getText().toString(),
					"email", email,
					"lang", getString(R.string.language));
		}
	}
	
	/**
	 * Tag 1 is passed after a successful registration: pressing OK returns to login mode with the
	 * stored credentials filled in. Callers here pass only 0 or 1, and 0 just closes the alert.
	 */
	private void ShowAlert(String title, String Message, final Integer tag)
	{
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(Message)
		.setPositiveButton(getString(R.string.ok),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				if(tag == 1)
				{
					registerflag = false;
					RefreshView();
					edit_acc.setText(cp.getAcc());
					edit_pwd.setText(cp.getPwd());
				}
			}

		})
		.show();
	}
	
	private void SipRegister()
	{
		// The SIP account is created only once per stored flag. The flag is set only when
		// saveNewAccount succeeded, so a failed save is tried again at the next login.
		if(!cp.getSipAccHave()) {
			cp.setSipAccHave(saveCreatedAccount(cp.getSipId(), cp.getSipPwd(), cp.getSipAddr()));
		}
		
		try {
			// Blocks the calling thread for 500 ms before the accounts are read; an interrupt is
			// only logged and the method continues.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// The starting value is replaced by the loop index on each pass.
		int accountId = mPrefs.getDefaultAccountIndex();
			int nbAccounts = mPrefs.getAccountCount();
			// Every stored account is switched to the TCP transport key and has its registration
			// checked. With zero accounts nothing is checked and no navigation happens, yet the
			// login flag below is still set.
			for (int i = 0; i < nbAccounts; i++) 
			{
				accountId = i;
				LedPreference account = new LedPreference(LinphoneService.instance());
				String username = mPrefs.getAccountUsername(accountId);
				String domain = mPrefs.getAccountDomain(accountId);
				mPrefs.setAccountTransport(i, getString(R.string.pref_transport_tcp_key));
				updateAccountLed(account, username, domain, true);
			}
			// Set as soon as the checks start, not when registration finishes, because
			// updateAccountLed keeps polling asynchronously.
			cp.setLoginFlag(true);
	}
	
	/**
	 * Builds an account from the SIP credentials stored after login; returns true only if
	 * saveNewAccount does not throw, and SipRegister records that result as the account-created
	 * flag.
	 */
	public boolean saveCreatedAccount(String username, String password, String domain) {
		LinphonePreferences mPrefs = LinphonePreferences.instance();
		// domain must be non-null because equals is called on it; it is compared with the
		// default_domain resource.
		boolean isMainAccountLinphoneDotOrg = domain.equals(getString(R.string.default_domain));
		boolean useLinphoneDotOrgCustomPorts = getResources().getBoolean(R.bool.use_linphone_server_ports);
		LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
		.setUsername(username)
		.setDomain(domain)
		.setPassword(password);
		// For the default domain with the custom-ports resource set, the proxy port and transport
		// depend on disable_all_security_features_for_markets: TCP when it is set, TLS otherwise.
		// This branch also turns on STUN, ICE and push notifications.
		if (isMainAccountLinphoneDotOrg && useLinphoneDotOrgCustomPorts) {
			if (getResources().getBoolean(R.bool.disable_all_security_features_for_markets)) {
				builder.setProxy(domain + ":5228")
				.setTransport(LinphoneAddress.TransportType.LinphoneTransportTcp);
			} else {
				builder.setProxy(domain + ":5223")
				.setTransport(LinphoneAddress.TransportType.LinphoneTransportTls);
			}
			builder.setExpires("604800")
			.setOutboundProxyEnabled(true);
			mPrefs.setStunServer(getString(R.string.default_stun));
			mPrefs.setIceEnabled(true);
			mPrefs.setPushNotificationEnabled(true);
		} else {
			// For any other domain, a proxy is set only when the forced-proxy resource is
			// non-empty; otherwise the builder gets no proxy.
			String forcedProxy = getResources().getString(R.string.setup_forced_proxy);
			if (!TextUtils.isEmpty(forcedProxy)) {
				builder.setProxy(forcedProxy)
				.setOutboundProxyEnabled(true);
			}
		}
		if (getResources().getBoolean(R.bool.enable_push_id)) {
			String regId = mPrefs.getPushNotificationRegistrationID();
			String appId = getString(R.string.push_sender_id);
			// Contact parameters are added only when a push id exists and push is enabled; for
			// example, appId X and regId Y give "app-id=X;pn-type=google;pn-tok=Y".
			if (regId != null && mPrefs.isPushNotificationEnabled()) {
				String contactInfos = "app-id=" + appId + ";pn-type=google;pn-tok=" + regId;
				builder.setContactParameters(contactInfos);
			}
		}

		try {
			builder.saveNewAccount();
			return true;
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Searches the proxy configs for one whose identity has this username and domain, sets the LED
	 * from its state, and stops at the first match. If the core is null or nothing matches, the
	 * LED is left unchanged.
	 */
	private void updateAccountLed(final LedPreference me, final String username, final String domain, boolean enabled)
	{
		if (!enabled) {
			me.setLed(R.drawable.led_disconnected);
		} 
		else {
			// The null check uses the destroy-aware getter, while the loop below reads configs
			// through getLc.
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (lc != null) 
			{
				for (LinphoneProxyConfig lpc : LinphoneManager.getLc().getProxyConfigList())
				{
					LinphoneAddress addr;
					try {
						// An identity that cannot be parsed marks the LED as disconnected and ends
						// the whole search, even if a later config would match.
						addr = LinphoneCoreFactory.instance().createLinphoneAddress(lpc.getIdentity());
					} catch (LinphoneCoreException e) {
						me.setLed(R.drawable.led_disconnected);
						return;
					}

					if (addr.getUserName().equals(username) && addr.getDomain().equals(domain)) 
					{
						// The first registered account leaves this screen for HomeList and passes on
						// the intent data this activity was started with.
						if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
							me.setLed(R.drawable.led_connected);
							
							Log.v(TAG, "gogo list");
							// The isFinishing guard keeps a repeated poll from starting HomeList a
							// second time once this activity has been finished.
							if (!isFinishing()) {
								startActivity(new Intent().setClass(this, HomeList.class)
									.setData(getIntent().getData()));
								finish();
							}
							
						} 
						else if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationFailed) {
							me.setLed(R.drawable.led_error);
						} 
						else if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationProgress) {
							me.setLed(R.drawable.led_inprogress);
							// Poll again until registration leaves the in-progress state
							mHandler.postDelayed(new Runnable() 
							{
								@Override
								public void run() {
									updateAccountLed(me, username, domain, true);
								}
							}, 500);
						} 
						else {
							me.setLed(R.drawable.led_disconnected);
						}
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Runs one HTTP command per instance. fun keeps the API name so the reply handler can choose
	 * its branch, and result holds the raw reply between the background and UI-thread steps.
	 */
	private class HttpCommandTask extends AsyncTask<String, Void, Boolean> 
	{
    	String result;
		String fun = "";
    	@Override
    	protected void onPreExecute ()
    	{
    		super.onPreExecute();
    	}
    	
    	
		@Override
		protected Boolean doInBackground(String... params) 
		{
			Boolean bresult = false;
			Map<String, String> map = new HashMap<String, String>();
			fun = params[0];
			// params after the API name are key/value pairs
			for(int i=2; i<params.length; i=i+2)
			{
				// For example, params {api, "userAcc", "a", "userPwd", "b"} put userAcc→a at i=2
				// and userPwd→b at i=4; an unpaired trailing key is dropped.
				map.put(params[i-1], params[i]);
			}
			// Only a null reply counts as failure; any non-null reply, even one that is not JSON,
			// goes on to parsing.
			result = SendHttpCommand.DG_Http(fun, map);
			if(result != null)
			{
				Log.v(TAG, "reply from " + fun);
				bresult = true;
			}
			return bresult;
		}
		
		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Cleared before the reply is handled, so the next tap can start a new request.
			mHttpCommandTask = null;
			Log.v(TAG, "success="+success);
			if(success)
			{
				JSONParser parser = new JSONParser();
				try {
					// The reply must be a JSON object whose "result" object holds code, title and
					// detail. A successful login also needs an "object" with userId, sipId, sipPwd
					// and sipServer.
					Map<?,?> data = (Map<?, ?>) parser.parse(result);
					HashMap<?,?> result_map = (HashMap<?, ?>) data.get("result");
					Log.v(TAG, "map="+result_map);
					if(fun.equalsIgnoreCase(AppDelegate.GetLoginApi()))
					{
						// On the checked code, account and SIP details are written to cp before
						// SipRegister runs, because SipRegister reads them from cp.
						if(result_map.get("code").toString().equals("C_ERx0000"))
						{
							HashMap<?,?> object_map = (HashMap<?, ?>) data.get("object");
							Log.e("Acc", edit_acc.getText().toString());
							Log.e("userId", object_map.get("userId").toString());
							Log.e("sipId", object_map.get("sipId").toString());
							Log.e("sipServer", object_map.get("sipServer").toString());
							cp.setAcc(edit_acc.getText().toString());
							cp.setPwd(edit_pwd.getText().toString());
							cp.setId(object_map.get("userId").toString());
							cp.setSipId(object_map.get("sipId").toString());
							cp.setSipPwd(object_map.get("sipPwd").toString());
							cp.setSipAddr(object_map.get("sipServer").toString());
							
							SipRegister();
						}
						else
						{
							ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
						}
					}
					else if(fun.equalsIgnoreCase(AppDelegate.GetRegisterApi()))
					{
						// After a successful registration only the account and password are saved;
						// the tag-1 alert then returns to login mode showing them.
						if(result_map.get("code").toString().equals("C_ERx0000"))
						{
							//啟用新帳號
							cp.setAcc(edit_acc.getText().toString());
							cp.setPwd(edit_pwd.getText().toString());
							
							ShowAlert(getString(R.string.success), getString(R.string.reg_s), 1);
						}
						else
						{
							ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
						}
					}
					else if(fun.equalsIgnoreCase(AppDelegate.GetForgetApi()))
					{
						// The server's title and detail are shown whatever code comes back.
						ShowAlert(result_map.get("title").toString(), result_map.get("detail").toString(), 0);
					}
					
				} catch (ParseException e) 
				{
					e.printStackTrace();
					// A reply that cannot be parsed shows the same connection error as a failed
					// request.
					ShowAlert(getString(R.string.con_error), getString(R.string.con_try), 0);
				}
			}
			else
			{
				ShowAlert(getString(R.string.con_error), getString(R.string.con_try), 0);
			}
			// The spinner is dismissed on every path.
			mDialog_SPINNER.dismiss();
		}
		
	 }

}
