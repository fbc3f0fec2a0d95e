/*
 * Application-wide state shared by activities and services. Preference-backed flags go through a
 * CusPreference created in onCreate, so those methods need onCreate to have run. It starts and
 * stops ServicePolling and notifies registered listeners each time the polling command is set. It
 * also keeps the door-phone list that ScanServer publishes, a copied Z-Wave node and a node list.
 */
package com.seltarel.cloud;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.drarivex.ha.frame.CmdEntity;
import com.drarivex.ha.frame.ServicePolling;
import com.drarivex.ha.frame.ZWaveNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @function    The class is a shared object
 */
public class SharedClassApp extends Application {

	private boolean isActive = false;
	private String controllerState = "";
	private CmdEntity currentPollingCmd;
	private List<CommandChangeListener> cmdListenerList = new ArrayList<CommandChangeListener>();
	private ArrayList<HashMap<String, String>> dps;

	private ArrayList<HashMap<String, Object>> mNodes;
	private ZWaveNode mZWaveNode;
	private CusPreference appPref;
	private boolean imgHasLoad;
	
	// records whether the images were loaded
	public void setImgLoad(boolean isload){
		imgHasLoad = isload;
	}
	
	public boolean hasImgLoaded(){
		return imgHasLoad;
	}
	
	/**
	 * Starts the service only if it isn't already among the running services. The stop flag in
	 * preferences is cleared first, so it reads false by the time the service starts.
	 */
	public void startPolling(){
		if (!isPolling()) {
			appPref.setStopPolling(false);  
			this.startService(new Intent(this, ServicePolling.class));
		}
	}

	public void stopPolling(){
		appPref.setStopPolling(true);
		this.stopService(new Intent(this, ServicePolling.class));
	}
	
	/**
	 * Walks every running service reported by ActivityManager and matches on class name, so any
	 * running ServicePolling instance counts.
	 */
	public boolean isPolling() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ServicePolling.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	
	public void setNeedPush(boolean push){
		appPref.setBoolVal("needPush", push);
	}

	public boolean needPush(){
		return appPref.getBoolVal("needPush");
	}

	public void setNeedMail(boolean mail){
		appPref.setBoolVal("needMail", mail);
	}

	public boolean needMail(){
		return appPref.getBoolVal("needMail");
	}

	public void addCmdChangeListener(CommandChangeListener lsnr){
		cmdListenerList.add(lsnr);
	}
	
	/**
	 * Rebuilds the list without every entry identical to lsnr, so duplicates added more than once
	 * all go. An equal but distinct object is kept.
	 */
	public void removeCmdChangeListener(CommandChangeListener lsnr){
		ArrayList<CommandChangeListener> tempList = new ArrayList<CommandChangeListener>();
		for(CommandChangeListener lr: cmdListenerList){
			if(lr != lsnr){
				tempList.add(lr);
			}
		}
		cmdListenerList.clear();
		cmdListenerList.addAll(tempList);
	}
	
	/**
	 * Listeners are called in order of registration on the caller's thread, before setPollingCmd
	 * returns.
	 */
	private void fireCmdChangeEvent(){
		for(CommandChangeListener lr: cmdListenerList){
			lr.onCmdChange(getPollingCmd());
		}		
	}
	
	public void setPollingCmd(CmdEntity cmd){
		this.currentPollingCmd = cmd;
		// Listeners are notified even when cmd is the same object as before, or null.
		fireCmdChangeEvent();
	}
	
	public CmdEntity getPollingCmd(){
		return currentPollingCmd;
	}
	
	public String getPrefStringVal(int resId, String defaultVal){
		return getPrefStringVal(getString(resId), defaultVal);
	}
	
	public String getPrefStringVal(String key, String defaultVal){
		return appPref.getValue(key, defaultVal);
	}
	
	public CusPreference getAppPref(){
		return appPref;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so every preference-backed method works only after the Application's
		// onCreate.
		appPref = new CusPreference(this);
	}
	
	public void setDoorPhones(ArrayList<HashMap<String, String>> dps) {
		// A new list holding the caller's map objects, so later changes to the caller's list don't
		// show here but changes inside the maps do.
		this.dps = new ArrayList<HashMap<String, String>>(dps);

	}

	public void getDoorPhones(ArrayList<HashMap<String, String>> container) {
		container.clear();
		// The loop needs setDoorPhones to have been called first. The container gets the same map
		// objects, not copies.
		for (HashMap<String, String> map : dps) {
			container.add(map);
		}
	}

	// set the flag when the home and nodes activity is active or not
	public void setIsActive(Boolean value) {
		isActive = value;
	}

	public boolean isActive() {
		return isActive;
	}

	// set the controller state to check if the controller is workable or not
	public void setControllerState(String value) {
		controllerState = value;
	}

	public String getControllerState() {
		return controllerState;
	}

	/**
	 * A new ZWaveNode is built from the argument on the way in and from the stored one on the way
	 * out, so the caller never holds the stored instance.
	 */
	public void setZWaveNode(ZWaveNode mZWaveNode) {
		if(mZWaveNode == null)
		{
			this.mZWaveNode = null;
		}
		else
		{
			this.mZWaveNode = new ZWaveNode(mZWaveNode);
		}
	}

	public ZWaveNode getZWaveNode() {
		return this.mZWaveNode == null ? null : new ZWaveNode(this.mZWaveNode);
	}

	public void setNodesList(
			ArrayList<HashMap<String, Object>> mNodes) {
		this.mNodes = new ArrayList<HashMap<String, Object>>(mNodes);
	}

	public void refreshNodesList(
			ArrayList<HashMap<String, Object>> container) {
		// Before setNodesList is ever called the container is left untouched rather than cleared.
		if(mNodes == null)
		{
			return;
		}
		container.clear();
		for (HashMap<String, Object> map : mNodes) {
			container.add(map);
		}
	}

}
