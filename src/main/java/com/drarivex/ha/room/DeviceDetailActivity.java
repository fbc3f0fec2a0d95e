/*
 * Asks the controller for the node whose id comes in the intent. It does this on a worker thread
 * while showing the progress dialog. It fills the labels from the first node returned, or shows a
 * failure message in the status label when the load reports an error.
 */
package com.drarivex.ha.room;

import android.os.Bundle;
import android.widget.TextView;

import com.drarivex.ha.AbstractNodeInfoLoader;
import com.drarivex.ha.frame.BaseActivity;
import com.drarivex.ha.frame.CmdEntity;
import com.drarivex.ha.frame.ZWaveNode;
import com.drarivex.ha.frame.ZWaveNodeValue;
import com.seltarel.cloud.R;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Shows one node, the one named by the "nodeId" extra: its name, product, type, status and values.
 */
public class DeviceDetailActivity extends BaseActivity {

	private TextView nameLbl, productLbl, typeLbl, statusLbl, valuesLbl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);
		nameLbl = (TextView) findViewById(R.id.detailName);
		productLbl = (TextView) findViewById(R.id.detailProduct);
		typeLbl = (TextView) findViewById(R.id.detailType);
		statusLbl = (TextView) findViewById(R.id.detailStatus);
		valuesLbl = (TextView) findViewById(R.id.detailValues);

		CmdEntity cmd = new CmdEntity();
		cmd.setCmd("node_detail.cgi");
		// The id parameter limits the request to one node; only the first node in the result is
		// shown.
		cmd.addParam(new BasicNameValuePair("id", getIntent().getStringExtra("nodeId")));
		// Shown before the thread starts; both the completion path and the error path dismiss it.
		callProgress();
		new Thread(new AbstractNodeInfoLoader(cmd, this, getCp()) {
			@Override
			public void onLoadCompleted(final List<ZWaveNode> nodes) {
				runOnUiThread(new Runnable() {
					public void run() {
						cancelProgress();
						// An empty list leaves the labels as the layout set them.
						if (!nodes.isEmpty())
							show(nodes.get(0));
					}
				});
			}

			@Override
			public void run() {
				super.run();
				if (getErrorDetail() != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							cancelProgress();
							statusLbl.setText("Connecting to gateway failed");
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The values are listed one per line, each formatted by ZWaveNodeValue.toString.
	 */
	private void show(ZWaveNode node) {
		nameLbl.setText(node.name);
		productLbl.setText(node.product);
		typeLbl.setText(node.gtype);
		statusLbl.setText(node.status);
		StringBuilder sb = new StringBuilder();
		for (ZWaveNodeValue value : node.values) {
			// A newline is added only between entries, so the text has no trailing line break.
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(value);
		}
		valuesLbl.setText(sb.toString());
	}
}
