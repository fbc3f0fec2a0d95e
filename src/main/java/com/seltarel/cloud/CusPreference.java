/*
 * Reads and writes app settings in the private preferences file "SETTING". Every getter supplies a
 * default for a missing key: "" for most strings, 0 for the SIP port, 80 for the controller port.
 * Most flags default to false, but REMEMBER, ENABLE_ALARM_HINT and STOP_POLLING default to true.
 * Every setter writes one key and commits at once, returning commit's result. Several methods are
 * aliases for the same key under other names. The icon list is kept as one JSON string.
 */
package com.seltarel.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @function 		This class is to access setting values for SharePreferences Object
 */
public class CusPreference {
	private SharedPreferences setting;
	/**
	 * One editor is created here and shared by all setters. Because each setter commits straight
	 * away, a change never waits for a later call.
	 */
	private SharedPreferences.Editor editor;

	public CusPreference(Context context) {
		setting = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
		editor = setting.edit();
	}

	public String getUserAcc() {
		// An empty string means the account was never stored.
		return setting.getString("USER_ACC", "");
	}
	
	public String getUserID() {
		return setting.getString("USER_ID", "");
	}

	public String getUserPwd() {
		return setting.getString("USER_PWD", "");
	}

	public String getSip_account() {
		return setting.getString("SIP_ACC", "");
	}

	public String getSip_pwd() {
		return setting.getString("SIP_PWD", "");
	}

	public int getSip_port() {
		// 0 means no SIP port has been stored.
		return setting.getInt("SIP_PORT", 0);
	}

	public String getSip_server() {
		return setting.getString("SIP_SERVER", "");
	}

	public String getCamData() {
		return setting.getString("CAM_DATA", "");
	}

	public Boolean getRemember() {
		// True until setRemember(false) has been stored.
		return setting.getBoolean("REMEMBER", true);
	}
	
	/**
	 * The alarm hint is shown until setShowEnableAlarmHint(false) is stored.
	 */
	public boolean getShowEnableAlarmHint(){
		return setting.getBoolean("ENABLE_ALARM_HINT", true);
	}

	public boolean setUserAcc(String acc) {
		editor.putString("USER_ACC", acc);
		return editor.commit();
	}
	
	public boolean setUserID(String uid) {
		editor.putString("USER_ID", uid);
		return editor.commit();
	}

	public boolean setUserPwd(String pwd) {
		editor.putString("USER_PWD", pwd);
		return editor.commit();
	}

	public boolean setSip_account(String account) {
		editor.putString("SIP_ACC", account);
		return editor.commit();
	}

	public boolean setSip_pwd(String pwd) {
		editor.putString("SIP_PWD", pwd);
		return editor.commit();
	}

	public boolean setSip_port(int port) {
		editor.putInt("SIP_PORT", port);
		return editor.commit();
	}

	public boolean setSip_server(String server) {
		editor.putString("SIP_SERVER", server);
		return editor.commit();
	}

	public boolean setCamData(String data) {
		editor.putString("CAM_DATA", data);
		return editor.commit();
	}

	public boolean setRemember(boolean remember) {
		editor.putBoolean("REMEMBER", remember);
		return editor.commit();
	}
	
	public boolean setShowEnableAlarmHint(boolean show){
		editor.putBoolean("ENABLE_ALARM_HINT", show);
		return editor.commit();
	}

	/**
	 * getAcc and getUserAccount both read USER_ACC, so they always agree with getUserAcc.
	 */
	public String getAcc() {
		return getUserAcc();
	}

	public String getUserAccount() {
		return getUserAcc();
	}

	/**
	 * getPwd and getUserPassword both read USER_PWD through getUserPwd.
	 */
	public String getPwd() {
		return getUserPwd();
	}

	public String getUserPassword() {
		return getUserPwd();
	}

	public String getId() {
		return getUserID();
	}

	public String getSipId() {
		return getSip_account();
	}

	public String getSipPwd() {
		return getSip_pwd();
	}

	public String getSipAddr() {
		return getSip_server();
	}

	/**
	 * MAC is a separate key from CONTROLLER_MAC, which getControllerMAC reads.
	 */
	public String getMac() {
		return setting.getString("MAC", "");
	}

	public String getalarmId() {
		return setting.getString("ALARM_ID", "");
	}

	public boolean getHelp() {
		return setting.getBoolean("HELP", false);
	}

	public boolean getDisturb() {
		return setting.getBoolean("DISTURB", false);
	}

	public boolean getSipAccHave() {
		return setting.getBoolean("SIP_ACC_HAVE", false);
	}

	public String getControllerMAC() {
		return setting.getString("CONTROLLER_MAC", "");
	}

	public String getControllerAcc() {
		return setting.getString("CONTROLLER_ACC", "");
	}

	public String getControllerPwd() {
		return setting.getString("CONTROLLER_PWD", "");
	}

	public String getControllerIP() {
		return setting.getString("CONTROLLER_IP", "");
	}

	public int getControllerPort() {
		// Falls back to 80 when no port has been stored.
		return setting.getInt("CONTROLLER_PORT", 80);
	}

	public boolean isLocalUsed() {
		// False by default, which makes ActivityNodeEdit post through the server URL.
		return setting.getBoolean("LOCAL_USED", false);
	}

	public boolean isAdminUser() {
		return setting.getBoolean("ADMIN", false);
	}

	public boolean isStopPolling() {
		// True until setStopPolling(false) is stored; ServicePolling leaves its loop whenever this
		// reads true.
		return setting.getBoolean("STOP_POLLING", true);
	}

	/**
	 * Reads any key as a boolean, false when missing; SharedPreferences throws ClassCastException
	 * if that key holds another type.
	 */
	public boolean getBoolVal(String key) {
		return setting.getBoolean(key, false);
	}

	public String getValue(String key, String defaultVal) {
		return setting.getString(key, defaultVal);
	}

	/**
	 * The icon list is kept as a JSON array of objects, one per image entry.
	 */
	public ArrayList<HashMap<String, String>> getIcon_Image() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			// A missing key parses as "[]" and gives an empty list. On malformed JSON, the maps
			// finished before the error are returned, and the one being read is dropped.
			JSONArray array = new JSONArray(setting.getString("ICON_IMAGE", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
					String key = keys.next();
					// getString turns non-string JSON values into their text, so every map value
					// is a String.
					map.put(key, obj.getString(key));
				}
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * setAcc, setPwd, setId, setSipId, setSipPwd and setSipAddr write the same keys as their
	 * underscore-named counterparts.
	 */
	public boolean setAcc(String acc) {
		return setUserAcc(acc);
	}

	public boolean setPwd(String pwd) {
		return setUserPwd(pwd);
	}

	public boolean setId(String uid) {
		return setUserID(uid);
	}

	public boolean setSipId(String account) {
		return setSip_account(account);
	}

	public boolean setSipPwd(String pwd) {
		return setSip_pwd(pwd);
	}

	public boolean setSipAddr(String server) {
		return setSip_server(server);
	}

	public boolean setMac(String mac) {
		editor.putString("MAC", mac);
		return editor.commit();
	}

	public boolean setalarmId(String alarmId) {
		editor.putString("ALARM_ID", alarmId);
		return editor.commit();
	}

	public boolean setHelp(boolean help) {
		editor.putBoolean("HELP", help);
		return editor.commit();
	}

	public boolean setDisturb(boolean disturb) {
		editor.putBoolean("DISTURB", disturb);
		return editor.commit();
	}

	public boolean setSipAccHave(boolean have) {
		editor.putBoolean("SIP_ACC_HAVE", have);
		return editor.commit();
	}

	public boolean setLoginFlag(boolean login) {
		editor.putBoolean("LOGIN_FLAG", login);
		return editor.commit();
	}

	public boolean setStopPolling(boolean stop) {
		editor.putBoolean("STOP_POLLING", stop);
		return editor.commit();
	}

	public boolean setBoolVal(String key, boolean value) {
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public boolean setIcon_Image(ArrayList<HashMap<String, String>> icons) {
		JSONArray array = new JSONArray();
		for (HashMap<String, String> map : icons) {
			// Each map becomes one JSON object, so getIcon_Image returns the same keys and values,
			// though key order is not kept.
			array.put(new JSONObject(map));
		}
		editor.putString("ICON_IMAGE", array.toString());
		return editor.commit();
	}

}
