/*
 * Copies a node's attribute map into string fields, with a missing key giving an empty string. It
 * wraps each map of its "value" list in a ZWaveNodeValue and remembers the last battery-class
 * value. A second constructor copies another node.
 */
package com.drarivex.ha.frame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One Z-Wave node, built from the attribute map with a "value" list that XMLUtil makes of a node
 * element.
 */
public class ZWaveNode {
	public String id;
	public String name;
	public String product;
	public String gtype;
	public String status;
	public String location;
	/**
	 * The last value whose class is BATTERY, or null when the node has none.
	 */
	public ZWaveNodeValue batteryValue;
	public List<ZWaveNodeValue> values = new ArrayList<ZWaveNodeValue>();

	@SuppressWarnings("unchecked")
	public ZWaveNode(Map<String, Object> data) {
		id = text(data, "id");
		name = text(data, "name");
		product = text(data, "product");
		gtype = text(data, "gtype");
		status = text(data, "status");
		location = text(data, "location");
		// Only a List under "value" is read; any other object or a missing key leaves values
		// empty.
		if (data.get("value") instanceof List) {
			for (Map<String, Object> valData : (List<Map<String, Object>>) data.get("value")) {
				ZWaveNodeValue value = new ZWaveNodeValue(valData);
				values.add(value);
				if (value.isBattery())
					batteryValue = value;
			}
		}
	}

	/**
	 * values is a new list, but it holds the same ZWaveNodeValue objects, and batteryValue is the
	 * same object as in the source node.
	 */
	public ZWaveNode(ZWaveNode node) {
		id = node.id;
		name = node.name;
		product = node.product;
		gtype = node.gtype;
		status = node.status;
		location = node.location;
		batteryValue = node.batteryValue;
		values.addAll(node.values);
	}

	/**
	 * A missing or null entry gives "", so the string fields set through this are never null; any
	 * other object becomes its toString().
	 */
	static String text(Map<String, Object> data, String key) {
		Object value = data.get(key);
		return value == null ? "" : value.toString();
	}
}
