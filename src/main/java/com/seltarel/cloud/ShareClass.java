/*
 * Keeps a list of door-phone maps. setDoorPhones stores a new list holding the same maps, and
 * getDoorPhones refills a caller's container with them, so it needs setDoorPhones first.
 */
package com.seltarel.cloud;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareClass extends Application {
	
	private ArrayList<HashMap<String, String>> dps;

	public void setDoorPhones(ArrayList<HashMap<String, String>> dps)
	{
		this.dps = new ArrayList<HashMap<String, String>>(dps);
		
	}

	public void getDoorPhones(ArrayList<HashMap<String, String>> container)
	{
		container.clear();
		for(HashMap<String, String> map: dps){
			container.add(map);
		}
	}
	
}
