/*
 * Process-wide static settings and flags shared between screens. Each Get/Set method builds a full
 * endpoint URL by prefixing ServerAddress to an endpoint name, so changing ServerAddress at
 * runtime redirects every later request. The boolean and string fields hold call and navigation
 * state that screens set and read directly, such as AddFlag, which AddDP sets after a device is
 * added.
 */
package com.seltarel.cloud;

import java.util.ArrayList;
import java.util.HashMap;

public class AppDelegate {

	public static String ServerAddress = "https://203.0.113.10:8443/Qualia/"; // Server URL
	/**
	 * Target for discovery on the local network: the limited broadcast address, used with
	 * ScanPort.
	 */
	public static String ScanAddress = "255.255.255.255"; // LAN scan target
	public static int ScanPort = 10000; // LAN scan target port
	public static String WifiApAddress = "192.168.100.1"; // a unit's own access point
	public static String LoginApi= "Login"; //Login
	public static String RegisterApi= "demoReg"; //Register
	public static String ForgetApi= "forgetPwd"; //Forget password
	public static String ListApi= "camlistnew.cgi"; //CAM List
	public static String OwnedCamApi = "SetOwnedCamList"; //Add Camera
	public static String GCamSettingApi = "GetCamSetting"; 
	public static String SCamSettingApi = "SetCamSetting"; 
	public static String GViewerListApi = "GetViewerList"; 
	public static String SViewerListApi = "SetViewerList"; 
	public static String GetAlarmStateApi = "GetAlarmState"; 
	public static String SetAlarmStateApi = "SetAlarmState"; 
	public static String SetQualityApi = "SetQuality"; 
	public static String GetQualityApi = "GetQuality"; 
	
	public static boolean  wifi_setting = false;
	/**
	 * AddDP sets this to true when an add succeeds; nothing in this class resets it.
	 */
	public static boolean  AddFlag=false;
	public static boolean  PushCall = false;
	public static boolean  ImCall = false;
	public static boolean  OutCall = false;
	public static boolean  Ring = false;
	public static boolean  InCalling = false;
	public static boolean  P2P_Mode = false;
	public static boolean  callhasbeenanswer = false;
	public static boolean  ErrorCall = false;
	public static String CallNumber = "";
	public static String Push_MAC ="";
	

	public static String SetAlarmApi() { return AppDelegate.ServerAddress + AppDelegate.SetAlarmStateApi; };
	public static String GetAlarmApi() { return AppDelegate.ServerAddress + AppDelegate.GetAlarmStateApi; };
	
	/**
	 * Holds the copy made in setDoorPhones and stays null until then, so setDoorPhones must run
	 * before getDoorPhones.
	 */
	private static ArrayList<HashMap<String, String>> dps_temp;
	public static void setDoorPhones(ArrayList<HashMap<String, String>> dps) {
		// The list is copied, but the maps inside are shared, so an edit to one map shows through
		// both lists.
		dps_temp = new ArrayList( dps );
	}
	/**
	 * Replaces the caller's list contents with the stored maps, in stored order. It is an instance
	 * method even though the data it reads is static.
	 */
	public void getDoorPhones(ArrayList<HashMap<String, String>> dps) {
		dps.clear();
		for(HashMap<String, String> map : dps_temp)
			dps.add(map);
	}
	
	public static String GetLoginApi() { return AppDelegate.ServerAddress + AppDelegate.LoginApi; };
	public static String GetRegisterApi() { return AppDelegate.ServerAddress + AppDelegate.RegisterApi; };
	public static String GetForgetApi() { return AppDelegate.ServerAddress + AppDelegate.ForgetApi; };
	public static String GetListApi() { return AppDelegate.ServerAddress + AppDelegate.ListApi; };
	public static String SetOwnedCamApi() { return AppDelegate.ServerAddress + AppDelegate.OwnedCamApi; };
	public static String GetCamSettingApi() { return AppDelegate.ServerAddress + AppDelegate.GCamSettingApi; };
	public static String SetCamSettingApi() { return AppDelegate.ServerAddress + AppDelegate.SCamSettingApi; };
	public static String SetViewerListApi() { return AppDelegate.ServerAddress + AppDelegate.SViewerListApi; };
	public static String GetViewerListApi() { return AppDelegate.ServerAddress + AppDelegate.GViewerListApi; };
	/**
	 * The method shares its name with the field it appends; inside it, SetQualityApi without
	 * parentheses is the field.
	 */
	public static String SetQualityApi() { return AppDelegate.ServerAddress + AppDelegate.SetQualityApi; };
	public static String GetQualityApi() { return AppDelegate.ServerAddress + AppDelegate.GetQualityApi; };
	
}
