/*
 * Fetches node detail text for a command over HTTP, parses it into ZWaveNode objects and passes
 * the list to the subclass's onLoadCompleted, all inside run so it can execute on a worker thread.
 * Any exception, including one from onLoadCompleted, is stored rather than thrown, for callers to
 * read through getErrorDetail.
 */
package com.drarivex.ha;

import android.content.Context;

import com.drarivex.ha.frame.CmdEntity;
import com.drarivex.ha.frame.ZWaveNode;
import com.drarivex.util.HttpCommunicator;
import com.drarivex.util.XMLUtil;
import com.seltarel.cloud.CusPreference;

import java.util.List;

/**
 * 負責載入所有node詳細資料的抽象類別<br>
 * 載入完成後交由子類別的onLoadCompleted處理，發生錯誤時可由getErrorDetail取得
 * 
 */
public abstract class AbstractNodeInfoLoader implements LoadNodeInfoRunnable {

	protected CmdEntity cmd;
	private Context context;
	private CusPreference pref;
	
	public AbstractNodeInfoLoader(CmdEntity cmd, Context context,
			CusPreference pref) {
		super();
		this.cmd = cmd;
		this.context = context;
		this.pref = pref;
	}

	/**
	 * Stays null after a run without failure; run never resets it, so a reused instance keeps an
	 * earlier error.
	 */
	protected Exception errorDetail; 
	
	@Override
	public void run() {
		try{
			HttpCommunicator hc = new HttpCommunicator(context, pref);
			String nodeDetailSrc = hc.getNodeDetail(cmd);
			List<ZWaveNode> nodes = XMLUtil.getZWaveNodeList(nodeDetailSrc);
			onLoadCompleted(nodes);
		} catch(Exception e) {
			errorDetail = e;
		}
	}

	@Override
	public Exception getErrorDetail() {
		return errorDetail;
	}
}
