package com.seltarel.cloud;

import com.drarivex.ha.frame.CmdEntity;

public interface CommandChangeListener {

	/**
	 * Triggered when a new command needs to be sent for a specific node
	 */
	public void onCmdChange(CmdEntity cmd);
}
