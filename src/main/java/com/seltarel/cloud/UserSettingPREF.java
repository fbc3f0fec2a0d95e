package com.seltarel.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @function 		This class is to access setting values for SharePreferences Object
 */
public class UserSettingPREF {
	private SharedPreferences setting;
	private SharedPreferences.Editor editor;

	public UserSettingPREF(Context context) {
		setting = context.getSharedPreferences("SETTING", 0);
		editor = setting.edit();
	}

	public String getUserAcc() {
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
		return setting.getInt("SIP_PORT", 0);
	}

	public String getSip_server() {
		return setting.getString("SIP_SERVER", "");
	}

	public String getCamData() {
		return setting.getString("CAM_DATA", "");
	}

	public Boolean getRemember() {
		return setting.getBoolean("REMEMBER", true);
	}
	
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

}
