/* Stand-in for door phones on the LAN (not the real units): the RE_WHOIS_AVA_CAM# reply on UDP and the units' Wi-Fi pages on HTTP, all on loopback. */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every unit answers a WHOIS_AVA_CAM# sent to the scan port from that port on its own loopback
 * address (127.0.0.2, 127.0.0.3, ...). The Wi-Fi pages are served on port 80 of every loopback address.
 */
public class DoorPhone extends Http {
	public static class Unit {
		public String mac, model, ip;
		public String ssid = "HomeNet", auth = "WPA2PSK", encrypt = "AES", key = "oldkey12";
	}

	public final Map<String, Unit> units = new LinkedHashMap<String, Unit>();
	private final DatagramSocket scanSocket;
	private final int scanPort;
	private int lastAddress = 1;

	public DoorPhone(int scanPort) throws IOException {
		super("0.0.0.0", 80);
		this.scanPort = scanPort;
		scanSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", scanPort));
		Thread t = new Thread(this::listen, "DoorPhone");
		t.setDaemon(true);
		t.start();
	}

	public synchronized Unit addUnit(String mac, String model) {
		Unit u = new Unit();
		u.mac = mac;
		u.model = model;
		u.ip = "127.0.0." + (++lastAddress);
		units.put(model, u);
		return u;
	}

	private void listen() {
		byte[] buf = new byte[1024];
		while (!scanSocket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				scanSocket.receive(p);
				if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith("WHOIS_AVA_CAM#"))
					continue;
				for (Unit u : units.values().toArray(new Unit[0])) {
					byte[] reply = ("RE_WHOIS_AVA_CAM#MAC=" + u.mac + "&MODEL=" + u.model).getBytes(StandardCharsets.UTF_8);
					try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(u.ip), scanPort))) {
						s.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
					}
				}
			} catch (IOException e) {
				// closed: stop listening
			}
		}
	}

	@Override
	public void stop() {
		scanSocket.close();
		super.stop();
	}

	@Override
	protected Object[] answer(String path, Map<String, String> form) {
		String[] parts = path.split("/");
		Unit u = parts.length == 3 ? units.get(parts[1]) : null;
		if (u == null)
			return null;
		if (parts[2].equals("GetWifi.ncgi") && "read".equals(form.get("doAction"))) {
			return new Object[] { "{\"SSID\":\"" + u.ssid + "\",\"AUTH_MODE\":\"" + u.auth + "\",\"ENCRYPT_TYPE\":\""
					+ u.encrypt + "\",\"AUTH_KEY\":\"" + u.key + "\"}", "application/json" };
		}
		if (parts[2].equals("WifiAPI.ncgi")) {
			if (!form.containsKey("ssid") || !form.containsKey("akey"))
				return new Object[] { "Please enter parameter.", "text/plain" };
			u.ssid = form.get("ssid");
			u.auth = form.get("amode");
			u.encrypt = form.get("etype");
			u.key = form.get("akey");
			return new Object[] { "OK", "text/plain" };
		}
		return null;
	}
}
