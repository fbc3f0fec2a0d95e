/* Stand-in for the Z-Wave controller and its server tunnel (not the real device): nodes, rooms, log and alarm settings in memory, on loopback HTTP. */
package standin;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ZWaveController extends Http {
	/** How many sys_log polls an add or remove runs before the device answers. */
	static final int POLLS_PER_OPERATION = 5;

	public static class Node {
		public String name, product, gtype, status = "Alive", location;
		public String battery;
		public Map<String, String> values = new TreeMap<String, String>();
	}

	public final Map<Integer, Node> nodes = new TreeMap<Integer, Node>();
	private final List<String> log = new ArrayList<String>();
	private final Map<String, boolean[]> alarms = new HashMap<String, boolean[]>();
	private String operation = "";
	private int pollsLeft;
	private long clock = 1_700_000_000L;

	public ZWaveController(int port) throws IOException {
		super("127.0.0.1", port);
	}

	public synchronized Node addNode(int id, String name, String product, String gtype, String location) {
		Node n = new Node();
		n.name = name;
		n.product = product;
		n.gtype = gtype;
		n.location = location;
		nodes.put(id, n);
		return n;
	}

	public synchronized boolean[] alarmOf(String acc) {
		return alarms.get(acc);
	}

	private void addLog(int nodeId, int actionId, String actionName, int detailId, String detailMsg) {
		log.add("<log node_id=\"" + nodeId + "\" action_name=\"" + actionName + "\" action_id=\"" + actionId
				+ "\" time=\"" + (clock += 60) + "\"><function detail_msg=\"" + detailMsg + "\" detail_id=\"" + detailId + "\"/></log>");
	}

	private String admin() {
		return "<admin active=\"" + !operation.isEmpty() + "\">" + (operation.isEmpty() ? "idle" : operation) + "</admin>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private String nodeXml(int id, Node n) {
		StringBuilder sb = new StringBuilder("<node id=\"" + id + "\" name=\"" + esc(n.name) + "\" product=\"" + esc(n.product)
				+ "\" gtype=\"" + n.gtype + "\" status=\"" + n.status + "\" location=\"" + esc(n.location) + "\">");
		if (n.battery != null)
			sb.append("<value label=\"Battery Level\" class=\"BATTERY\" units=\"%\">").append(n.battery).append("</value>");
		for (Map.Entry<String, String> v : n.values.entrySet())
			sb.append("<value label=\"").append(esc(v.getKey())).append("\" class=\"BASIC\" units=\"\">").append(esc(v.getValue())).append("</value>");
		return sb.append("</node>").toString();
	}

	private void finishOperation() {
		boolean add = operation.startsWith("Add");
		int id = nodes.isEmpty() ? 1 : ((TreeMap<Integer, Node>) nodes).lastKey() + (add ? 1 : 0);
		if (add)
			addNode(id, "", "New device", "Binary Switch", "");
		else
			nodes.remove(id);
		addLog(id, add ? 1 : 2, add ? "ADD_NODE" : "REMOVE_NODE", 8, "Done");
		operation = "";
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Object[] answer(String path, Map<String, String> form) {
		String api = path.substring(path.lastIndexOf('/') + 1);
		if (api.isEmpty() || api.equals("tunnel"))
			api = form.get("cmd");
		if ("node_detail.cgi".equals(api)) {
			StringBuilder sb = new StringBuilder("<nodes_update>").append(admin());
			for (Map.Entry<Integer, Node> e : nodes.entrySet()) {
				Node n = e.getValue();
				boolean control = n.gtype.toLowerCase().contains("switch");
				if (form.containsKey("type") && form.get("type").equals("Control") != control)
					continue;
				if (form.containsKey("id") && !form.get("id").equals(String.valueOf(e.getKey())))
					continue;
				if ("true".equals(form.get("no_location")) ? !n.location.isEmpty()
						: form.containsKey("location") && !form.get("location").equals(n.location))
					continue;
				sb.append(nodeXml(e.getKey(), n));
			}
			return new Object[] { sb.append("</nodes_update>").toString(), "text/xml" };
		}
		if ("sys_log.cgi".equals(api)) {
			if (!operation.isEmpty() && --pollsLeft <= 0)
				finishOperation();
			StringBuilder sb = new StringBuilder("<nodes_update>").append(admin()).append("<sys_log>");
			for (String entry : log)
				sb.append(entry);
			return new Object[] { sb.append("</sys_log></nodes_update>").toString(), "text/xml" };
		}
		if ("admpost.html".equals(api)) {
			String fun = form.get("fun");
			if ("addd".equals(fun) || "remd".equals(fun)) {
				boolean add = fun.equals("addd");
				operation = add ? "Add device" : "Remove device";
				pollsLeft = POLLS_PER_OPERATION;
				addLog(0, add ? 1 : 2, add ? "ADD_NODE" : "REMOVE_NODE", 1,
						"Press the button on the device to " + (add ? "add" : "remove") + " it");
			} else if ("cancel".equals(fun)) {
				addLog(0, operation.startsWith("Remove") ? 2 : 1, "CANCEL", 8, "Cancelled");
				operation = "";
			} else if ("setnode".equals(fun)) {
				Node n = nodes.get(Integer.valueOf(form.get("node")));
				n.name = form.get("name");
				n.location = form.get("location");
			} else {
				return null;
			}
			return new Object[] { "OK", "text/plain" };
		}
		if ("alarm.cgi".equals(api)) {
			boolean[] flags = alarms.computeIfAbsent(form.get("acc"), k -> new boolean[2]);
			if (form.containsKey("push"))
				flags[0] = Boolean.parseBoolean(form.get("push"));
			if (form.containsKey("mail"))
				flags[1] = Boolean.parseBoolean(form.get("mail"));
			JSONObject o = new JSONObject();
			o.put("needpush", flags[0]);
			o.put("needmail", flags[1]);
			return new Object[] { o.toJSONString(), "application/json" };
		}
		return null;
	}
}
