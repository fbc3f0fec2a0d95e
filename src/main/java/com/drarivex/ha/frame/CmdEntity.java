package com.drarivex.ha.frame;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class CmdEntity {
	private String cmd;
	private List<NameValuePair> paramList = new ArrayList<NameValuePair>();
	
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public void addParam(NameValuePair param){
		paramList.add(param);
	}
	/**
	 * Returns the live list, so caller changes alter this command.
	 */
	public List<NameValuePair> getParams(){
		return this.paramList;
	}
	public String toString(){
		StringBuffer buff = new StringBuffer("cmd: [" + this.cmd + "], params: [");
		for(NameValuePair param : this.paramList){
			buff.append(param.getName() + "=" + param.getValue() + ", ");
		}
		// Cuts the final ", " appended after the last parameter, so "a=1, b=2, " ends as "a=1,
		// b=2]"; without parameters the list stays empty, "params: []".
		return (paramList.isEmpty() ? buff.toString() : buff.substring(0, buff.lastIndexOf(","))) + "]";
	}
}
