/*
 * Checks the rules beneath the screens without opening any activity. XMLUtil turns controller XML
 * into maps and ZWaveNode objects, and NodeListItemBean derives labels, flags and icons from a
 * node. SysLogBean picks a log message, and HttpCommunicator reaches the ZWaveController either
 * through the server or directly by the address in the SETTING preferences.
 */
package com.drarivex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarivex.ha.frame.CmdEntity;
import com.drarivex.ha.frame.ZWaveNode;
import com.drarivex.ha.model.bean.NodeListItemBean;
import com.drarivex.ha.model.bean.SysLogBean;
import com.seltarel.cloud.AppTestBase;
import com.seltarel.cloud.R;
import com.seltarel.cloud.SharedClassApp;

import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the home-automation screens rest on. */
public class RulesTest extends AppTestBase {

	/**
	 * The sample holds an admin element, a node with an empty name and mixed-case type and status,
	 * a padded battery value, a value with items and help, and a node nested inside a group.
	 */
	static final String NODES = "<nodes_update><admin active=\"TRUE\">Add device</admin>"
			+ "<node id=\"2\" name=\"\" product=\"Plug\" gtype=\"Binary SWITCH\" status=\"DEAD\" value=\"x\">"
			+ "<value label=\"Battery Level\" class=\"BATTERY\" units=\"%\"> 45 </value>"
			+ "<value label=\"Mode\" class=\"BASIC\" units=\"\"><item>On</item><item>Off</item><help>Pick one</help></value>"
			+ "</node><group><node id=\"9\"/></group></nodes_update>";

	@Test
	public void xmlUtilReadsNodesValuesAndTheAdminState() throws Exception {
		SharedClassApp app = (SharedClassApp) RuntimeEnvironment.getApplication();
		// Parsing also stores the admin element's active flag and text in the app.
		List<Map<String, Object>> data = XMLUtil.getZWaveNodeData(NODES, app);
		assertTrue(app.isActive());
		assertEquals("Add device", app.getControllerState());
		// Only direct node children are read; the node inside group is ignored.
		assertEquals(1, data.size());
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> values = (List<Map<String, Object>>) data.get(0).get("value");
		// The padded text " 45 " is trimmed to "45".
		assertEquals("45", values.get(0).get("current"));
		assertEquals(List.of("On", "Off"), values.get(1).get("item"));
		// A value with items has a list of items and no current value.
		assertNull(values.get(1).get("current"));
		assertEquals("Pick one", values.get(1).get("help"));

		ZWaveNode node = XMLUtil.getZWaveNodeList(NODES).get(0);
		assertEquals("45", node.batteryValue.current);
		assertEquals("Mode: [On, Off]", node.values.get(1).toString());
		NodeListItemBean item = new NodeListItemBean(node);
		// With an empty name the label falls back to the product.
		assertEquals("Plug", item.getDeviceLbl());
		// "Binary SWITCH" and "DEAD" still count as switch and dead, so type and status are
		// matched without regard to case.
		assertTrue(item.isSwitchNode());
		assertTrue(item.isDead());
		assertEquals(R.drawable.planetha_selector_node_item_sw, item.getItemBgId());
		// The battery string joins the current value and the units: "45" and "%" give "45%".
		assertEquals("45%", item.getBatteryStrValue());
	}

	static int icon(String battery) throws Exception {
		// Status "deadlock" is not dead, gtype "Sensor" is not a switch, and the lower-case class
		// "battery" still yields the battery value.
		ZWaveNode node = XMLUtil.getZWaveNodeList("<n><node id=\"1\" gtype=\"Sensor\" status=\"deadlock\"><value class=\"battery\" units=\"%\">"
				+ battery + "</value></node></n>").get(0);
		NodeListItemBean item = new NodeListItemBean(node);
		assertFalse(item.isDead());
		assertFalse(item.isSwitchNode());
		return item.getBatteryIconID();
	}

	@Test
	public void batteryIconsFollowTheLevel() throws Exception {
		// Each boundary belongs to the lower icon: 81 gives 5 and 80 gives 4, then 60 gives 3, 40
		// gives 2 and 20 gives 1.
		assertEquals(R.drawable.planetha_battery_5, icon("81"));
		assertEquals(R.drawable.planetha_battery_4, icon("80"));
		assertEquals(R.drawable.planetha_battery_3, icon("60"));
		assertEquals(R.drawable.planetha_battery_2, icon("40"));
		assertEquals(R.drawable.planetha_battery_1, icon("20"));
		try {
			// The level is parsed as a number, so a non-numeric value throws
			// NumberFormatException.
			icon("full");
			fail();
		} catch (NumberFormatException expected) {
		}
		NodeListItemBean none = new NodeListItemBean(XMLUtil.getZWaveNodeList("<n><node id=\"1\"/></n>").get(0));
		assertFalse(none.hasBatteryValue());
		try {
			// With no battery value the icon lookup throws, so callers must check hasBatteryValue
			// first.
			none.getBatteryIconID();
			fail();
		} catch (NullPointerException expected) {
		}
	}

	static SysLogBean log(String nodeId, String actionId, String detailId) throws Exception {
		// Builds a log element with the given node and action ids, and a function element whose
		// detail_msg is "Timed out".
		return SysLogBean.getBeanFromElement(DocumentHelper.parseText("<log node_id=\"" + nodeId + "\" action_id=\"" + actionId
				+ "\" time=\"0\" detail_id=\"1\"><function detail_msg=\"Timed out\" detail_id=\"" + detailId + "\"/></log>").getRootElement());
	}

	@Test
	public void sysLogMessages() throws Exception {
		// With detail id 8 the message comes from the action and node: action 20 reports
		// completion on the node, and action 2 reports its removal. Node 255 or action 7 reports a
		// cancel.
		assertEquals("Command has completed successfully in Device No. 5", log("5", "20", "8").getDetailMsg());
		assertEquals("Device No. 254 is removed successfully", log("254", "2", "8").getDetailMsg());
		assertEquals("Command was cancelled", log("255", "1", "8").getDetailMsg());
		assertEquals("Command was cancelled", log("3", "7", "8").getDetailMsg());
		// Other detail ids use the function's own detail_msg.
		assertEquals("Timed out", log("5", "1", "3").getDetailMsg());
		// The output log ends with CRLF and then the message.
		assertTrue(log("5", "1", "3").getOutputLog().endsWith("\r\nTimed out"));
	}

	@Test
	public void communicatorReachesTheControllerLocallyAndThroughTheServer() throws Exception {
		controller.nodes.clear();
		controller.addNode(2, "Lamp", "Plug", "Binary Switch", "Living");
		controller.addNode(3, "Sensor", "Door", "Binary Sensor", "Living");
		CmdEntity cmd = new CmdEntity();
		cmd.setCmd("node_detail.cgi");
		cmd.addParam(new BasicNameValuePair("type", "Sensor"));
		// Without LOCAL_USED the request goes through the server; the Sensor type returns only
		// node 3.
		HttpCommunicator hc = new HttpCommunicator(RuntimeEnvironment.getApplication(), cp());
		assertEquals("3", XMLUtil.getZWaveNodeList(hc.getNodeDetail(cmd)).get(0).id);

		RuntimeEnvironment.getApplication().getSharedPreferences("SETTING", 0).edit().putBoolean("LOCAL_USED", true)
				.putString("CONTROLLER_IP", "127.0.0.1").putInt("CONTROLLER_PORT", 8580).commit();
		// With LOCAL_USED the same command goes straight to the controller's port 8580 and returns
		// the same node.
		assertEquals("3", XMLUtil.getZWaveNodeList(hc.getNodeDetail(cmd)).get(0).id);

		RuntimeEnvironment.getApplication().getSharedPreferences("SETTING", 0).edit().putInt("CONTROLLER_PORT", 1).commit();
		try {
			// An unreachable port makes getNodeDetail throw rather than return an empty answer.
			hc.getNodeDetail(cmd);
			fail();
		} catch (Exception expected) {
		}
		// toString lists the command and then each parameter as name=value.
		assertEquals("cmd: [node_detail.cgi], params: [type=Sensor]", cmd.toString());
	}
}
