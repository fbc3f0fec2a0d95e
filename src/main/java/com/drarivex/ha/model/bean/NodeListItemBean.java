/*
 * Wraps one Z-Wave node as a list row and derives its label, background, dead status, and battery
 * text and icon from the node's fields. The battery getters throw NullPointerException when the
 * node has no battery value, so callers check hasBatteryValue first.
 */
package com.drarivex.ha.model.bean;

import com.drarivex.ha.frame.ZWaveNode;
import com.drarivex.ha.frame.ZWaveNodeValue;
import com.drarivex.util.StringUtil;
import com.seltarel.cloud.R;

public class NodeListItemBean
{

	private ZWaveNode node;

	public NodeListItemBean(ZWaveNode node)
	{
		this.node = node;
	}

	public String getNodeId()
	{
		return getNode().id;
	}

	public boolean hasBatteryValue()
	{
		return getBatteryValue() != null;
	}

	public String getBatteryStrValue() throws Exception
	{
		ZWaveNodeValue bv = getBatteryValue();
		if (bv == null)
		{
			throw new NullPointerException("This device has no battery values");
		}

		return new StringBuilder(String.valueOf(bv.current)).append(bv.units).toString();
	}

	public int getBatteryIconID() throws Exception
	{
		if (getBatteryValue() == null)
		{
			throw new NullPointerException("This device has no battery values");
		}

		// Each threshold is strictly greater-than: 81 gives level 5, 80 gives level 4, and 20 or
		// below, negatives included, gives level 1. A non-numeric value throws
		// NumberFormatException.
		int bty = Integer.parseInt(getBatteryValue().current.trim());
		if (bty > 80)
		{
			return R.drawable.planetha_battery_5;
		}
		else if (bty > 60)
		{
			return R.drawable.planetha_battery_4;
		}
		else if (bty > 40)
		{
			return R.drawable.planetha_battery_3;
		}
		else if (bty > 20)
		{
			return R.drawable.planetha_battery_2;
		}

		return R.drawable.planetha_battery_1;
	}

	public int getItemBgId()
	{
		return isSwitchNode() ? R.drawable.planetha_selector_node_item_sw : R.drawable.planetha_selector_node_item_sensor;
	}

	public ZWaveNode getNode()
	{
		return node;
	}

	public ZWaveNodeValue getBatteryValue()
	{
		return node.batteryValue;
	}

	public boolean isSwitchNode()
	{
		// Matches "switch" in any case anywhere in the type, so "Binary Switch" gets the switch
		// background.
		return node.gtype.matches(".*[Ss][Ww][Ii][Tt][Cc][Hh].*");
	}

	public boolean isDead()
	{
		// Matches the whole status only, so "DEAD" counts but " dead" with a space does not.
		return node.status.matches("[Dd][Ee][Aa][Dd]");
	}

	public String getDeviceLbl()
	{
		String label = node.name;
		// Uses the product name when the node has no name of its own.
		if(StringUtil.isEmptyString(label))
		{
			label = node.product;
		}
		
		return label;
	}
}
