/*
 * Holds one controller log entry. It is built from an XML element by merging the attributes of the
 * element and of its direct children into one map, then copying the matching values into the
 * fields tagged with ModelField. Predicates classify the action (ids 1 or 20 add, id 2 removes),
 * success (detail id 8) and node range. getDetailMsg turns these into a readable message, and
 * getOutputLog puts the formatted time above it.
 */
package com.drarivex.ha.model.bean;

import android.util.Log;

import com.drarivex.ha.model.ModelField;
import com.drarivex.util.XMLUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public class SysLogBean
{
	private static final long NODE_0    = 0L;
	private static final long NODE_255  = 255L;
	private static final long ADD_01    = 1L;
	private static final long ADD_20    = 20L;
	private static final long RM        = 2L;
	private static final long CMD_SUCCESSFULLY = 8L;

	@ModelField(field = "node_id", isLong = true)
	private long              nodeId;
	@ModelField(field = "action_name", isLong = false)
	private String            actionName;
	@ModelField(field = "action_id", isLong = true)
	private long              actionId;
	@ModelField(field = "time", isLong = true)
	private long              timeSec;
	@ModelField(field = "detail_msg", isLong = false)
	private String            detailMsg;
	@ModelField(field = "detail_id", isLong = true)
	private long              detailId;
	

	public static SysLogBean getBeanFromElement(Element logEle) throws Exception
	{
		Map<String, String> data = new HashMap<String, String>();

		data.putAll(XMLUtil.getAttr(logEle));
		
		for (Iterator<?> iter = logEle.elements().iterator(); iter.hasNext();)
		{
			Element functionEle = (Element) iter.next();
			// Child attributes are merged after the element's own, so a child's value overwrites
			// the parent's under the same name, and a later child overwrites an earlier one.
			data.putAll(XMLUtil.getAttr(functionEle));
		}

		SysLogBean b = new SysLogBean();

		// Fill annotated fields from the collected attributes
		for (Field f : b.getClass().getDeclaredFields())
		{
			f.setAccessible(true);
			Log.e("field", f.getName());
			
			ModelField fieldInfo = f.getAnnotation(ModelField.class);
			
			if (fieldInfo != null)
			{
				String fieldName = fieldInfo.field();
				// Fields with no matching attribute keep their defaults of 0 or null.
				if (data.containsKey(fieldName))
				{
					String value = data.get(fieldName);
					if (fieldInfo.isLong())
					{
						// A non-numeric value throws here and fails the whole entry.
						f.setLong(b, Long.parseLong(value));
					}
					else
					{
						f.set(b, value);
					}
				}
			}
		}

		return b;
	}

	public boolean isCmdOK()
	{
		return getDetailId() == CMD_SUCCESSFULLY;
	}

	/**
	 * @return the detailId
	 */
	public long getDetailId()
	{
		return detailId;
	}

	public boolean isBelongCurrentGW()
	{
		// Strict bounds: only node ids 1 to 254 qualify.
		return getNodeId() > NODE_0 && getNodeId() < NODE_255;
	}

	public boolean isRmCmd()
	{
		return getActionId() == RM;
	}
	
	public boolean isRmCmdOK()
	{
		return isRmCmd() && isCmdOK();
	}

	public boolean isAddCmd()
	{
		return getActionId() == ADD_01 || getActionId() == ADD_20;
	}

	public boolean isAddCmdOK()
	{
		return isAddCmd() && isCmdOK();
	}

	public String getOutputLog()
	{
		StringBuffer sb = new StringBuffer(getTimeValue()).append("\r\n");

		return sb.append(getDetailMsg()).toString();
	}

	public String getDetailMsg()
	{
		// Checks run in order: an add success on nodes 1 to 254, then a remove success there, then
		// any other success, reported as cancelled, and otherwise the raw message. For example,
		// actionId 2, detailId 8 and nodeId 5 give "Device No. 5 is removed successfully", while
		// the same values with nodeId 0 give "Command was cancelled".
		return isAddCmdOK() && isBelongCurrentGW() ? "Command has completed successfully in Device No. " + getNodeId() : isRmCmdOK()
				&& isBelongCurrentGW() ? "Device No. " + getNodeId() + " is removed successfully" : isCmdOK() ? "Command was cancelled" : detailMsg;
	}

	/**
	 * @return the nodeId
	 */
	public long getNodeId()
	{
		return nodeId;
	}

	/**
	 * @return the actionName
	 */
	public String getActionName()
	{
		return actionName;
	}

	/**
	 * @return the actionId
	 */
	public long getActionId()
	{
		return actionId;
	}

	/**
	 * @return the time as formatted text
	 */
	public String getTimeValue()
	{
		// "HH" is the 24-hour hour, so 14:05 shows as 14:05.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(getTime());
	}

	public Date getTime()
	{
		Calendar c = Calendar.getInstance();
		// The time attribute is in seconds, so it is multiplied by 1000 to get milliseconds; it is
		// formatted in the device's default time zone.
		c.setTimeInMillis(timeSec * 1000L);
		
		return c.getTime();
	}
}
