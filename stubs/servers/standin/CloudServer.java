/* Stand-in for the door-phone cloud server (not the real service): accounts, units, sharing and alarm state in memory, on loopback HTTP. */
package standin;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudServer extends Http {
	public static final String OK = "C_ERx0000";

	static class Account {
		String pwd, userId, sipId, sipPwd, enableAlarm = "1";
	}

	public static class Unit {
		public String code, mac, model, sipId, name, owner;
		public byte[] picture;
		public final List<String> viewers = new ArrayList<String>();
		final Map<String, String> settings = new LinkedHashMap<String, String>();
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Unit> units = new LinkedHashMap<String, Unit>();

	public CloudServer() throws IOException {
		super("127.0.0.1", 0);
	}

	/** The address the app's AppDelegate.ServerAddress takes. */
	public String address() {
		return "http://127.0.0.1:" + port() + "/Qualia/";
	}

	/** A unit that exists: it can be added by its code. */
	public synchronized Unit addUnit(String code, String mac, String model, String sipId, String name, byte[] picture) {
		Unit u = new Unit();
		u.code = code;
		u.mac = mac;
		u.model = model;
		u.sipId = sipId;
		u.name = name;
		u.picture = picture;
		for (String key : new String[] { "enableAlarm", "enableCameraMic", "enableCameraSpeaker", "nvrManualStart", "nvrMode", "nvrSchedule" })
			u.settings.put(key, "0");
		units.put(mac, u);
		return u;
	}

	public synchronized String register(String acc, String pwd) {
		Account a = new Account();
		a.pwd = pwd;
		a.userId = String.valueOf(1000 + accounts.size());
		a.sipId = "8" + a.userId;
		a.sipPwd = "sip" + a.userId;
		accounts.put(acc, a);
		return a.userId;
	}

	public synchronized String alarmOf(String acc) {
		return accounts.get(acc).enableAlarm;
	}

	@SuppressWarnings("unchecked")
	static String reply(String code, String title, String detail, Object object) {
		JSONObject result = new JSONObject();
		result.put("code", code);
		result.put("title", title);
		result.put("detail", detail);
		JSONObject data = new JSONObject();
		data.put("result", result);
		if (object != null)
			data.put("object", object);
		return data.toJSONString();
	}

	static Object[] json(String text) {
		return new Object[] { text, "application/json" };
	}

	private String accountOf(Map<String, String> form) {
		for (Map.Entry<String, Account> e : accounts.entrySet()) {
			if (e.getValue().userId.equals(form.get("userId")) && e.getValue().pwd.equals(form.get("userPwd")))
				return e.getKey();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject unitJson(Unit u) {
		JSONObject o = new JSONObject();
		o.put("cameraMac", u.mac);
		o.put("cameraName", u.name);
		o.put("model", u.model);
		o.put("sipId", u.sipId);
		return o;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Object[] answer(String path, Map<String, String> form) {
		String api = path.substring(path.lastIndexOf('/') + 1);
		String accName = form.get("userAcc");
		Account acc = accounts.get(accName);
		if (api.equals("Login")) {
			if (acc == null || !acc.pwd.equals(form.get("userPwd")))
				return json(reply("C_ERx0001", "Login failed", "The account or the password is wrong.", null));
			JSONObject o = new JSONObject();
			o.put("userId", acc.userId);
			o.put("sipId", acc.sipId);
			o.put("sipPwd", acc.sipPwd);
			o.put("sipServer", "127.0.0.1");
			return json(reply(OK, "", "", o));
		}
		if (api.equals("demoReg")) {
			if (acc != null)
				return json(reply("C_ERx0004", "Register failed", "The account exists already.", null));
			register(accName, form.get("userPwd"));
			return json(reply(OK, "", "", null));
		}
		if (api.equals("forgetPwd")) {
			if (acc == null)
				return json(reply("C_ERx0003", "Error", "No such account.", null));
			return json(reply(OK, "Password sent", "A new password was sent to " + form.get("email") + ".", null));
		}
		String user = accountOf(form);
		if (user == null)
			return json(reply("C_ERx0002", "Error", "The account or the password is wrong.", null));
		Unit unit = units.get(form.get("mac"));
		boolean mine = unit != null && user.equals(unit.owner);
		if (api.equals("camlistnew.cgi")) {
			JSONArray own = new JSONArray(), view = new JSONArray();
			for (Unit u : units.values()) {
				if (user.equals(u.owner))
					own.add(unitJson(u));
				else if (u.viewers.contains(user))
					view.add(unitJson(u));
			}
			JSONObject o = new JSONObject();
			o.put("own", own);
			o.put("view", view);
			return json(reply(OK, "", "", o));
		}
		if (api.equals("SetOwnedCamList")) {
			String camData = form.get("camData");
			if ("add".equals(form.get("act"))) {
				for (Unit u : units.values()) {
					if (u.code.equals(camData)) {
						if (u.owner != null)
							return json(reply("C_ERx0011", "Add failed", "This door phone has an owner already.", null));
						u.owner = user;
						return json(reply(OK, "", "", null));
					}
				}
				return json(reply("C_ERx0010", "Add failed", "No door phone has this code.", null));
			}
			Unit u = units.get(camData);
			if (u == null || !user.equals(u.owner))
				return json(reply("C_ERx0012", "Delete failed", "This door phone is not yours.", null));
			u.owner = null;
			u.viewers.clear();
			return json(reply(OK, "", "", null));
		}
		if (api.equals("GetCallPic")) {
			if (unit == null || !(mine || unit.viewers.contains(user)))
				return null;
			return new Object[] { unit.picture, "image/png" };
		}
		if (api.equals("GetAlarmState") || api.equals("SetAlarmState")) {
			Account a = accounts.get(user);
			if (api.equals("SetAlarmState"))
				a.enableAlarm = form.get("enableAlarm");
			JSONObject o = new JSONObject();
			o.put("enableAlarm", a.enableAlarm);
			return json(reply(OK, "", "", o));
		}
		if (!mine)
			return json(reply("C_ERx0012", "Error", "This door phone is not yours.", null));
		if (api.equals("GetCamSetting")) {
			JSONObject o = new JSONObject(unit.settings);
			o.put("mac", unit.mac);
			o.put("cameraName", unit.name);
			return json(reply(OK, "", "", o));
		}
		if (api.equals("SetCamSetting")) {
			unit.name = form.get("cameraName");
			for (String key : unit.settings.keySet())
				unit.settings.put(key, form.get(key));
			return json(reply(OK, "", "", null));
		}
		if (api.equals("GetViewerList")) {
			JSONArray list = new JSONArray();
			list.addAll(unit.viewers);
			return json(reply(OK, "", "", list));
		}
		if (api.equals("SetViewerList")) {
			String who = form.get("whoAcc");
			if ("add".equals(form.get("act"))) {
				if (!accounts.containsKey(who) || who.equals(user))
					return json(reply("C_ERx0013", "Share failed", "No other account has this name.", null));
				if (!unit.viewers.contains(who))
					unit.viewers.add(who);
			} else {
				unit.viewers.remove(who);
			}
			return json(reply(OK, "", "", null));
		}
		return null;
	}
}
