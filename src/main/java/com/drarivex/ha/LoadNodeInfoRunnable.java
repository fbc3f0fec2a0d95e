/*
 * A Runnable that passes loaded nodes to onLoadCompleted and exposes any failure through
 * getErrorDetail.
 */
package com.drarivex.ha;

import com.drarivex.ha.frame.ZWaveNode;

import java.util.List;

public interface LoadNodeInfoRunnable extends Runnable{

	public void onLoadCompleted(List<ZWaveNode> nodes);
	
	public Exception getErrorDetail();
	
}
