/*
 * Holds a value's label, class, current reading and units as strings, plus an optional list of
 * items. It is built from one map, and toString formats it for display.
 */
package com.drarivex.ha.frame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One value of a Z-Wave node, from a map XMLUtil builds of a value element.
 */
public class ZWaveNodeValue {
	public String label;
	public String valueClass;
	public String current;
	public String units;
	public List<String> items = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	public ZWaveNodeValue(Map<String, Object> data) {
		label = ZWaveNode.text(data, "label");
		valueClass = ZWaveNode.text(data, "class");
		current = ZWaveNode.text(data, "current");
		units = ZWaveNode.text(data, "units");
		// Only a List under "item" is copied; the unchecked cast means its elements are used as
		// strings.
		if (data.get("item") instanceof List)
			items.addAll((List<String>) data.get("item"));
	}

	public boolean isBattery() {
		// valueClass is never null here because ZWaveNode.text returns "" for a missing key.
		return valueClass.equalsIgnoreCase("BATTERY");
	}

	@Override
	public String toString() {
		// The items appear only when current is empty: label "Mode" with items [a, b] gives "Mode:
		// [a, b]". Units follow with no space, so "Temp", "23" and "C" give "Temp: 23C".
		String shown = items.isEmpty() || !current.isEmpty() ? current : items.toString();
		return label + ": " + shown + units;
	}
}
