/*
 * Static string checks: blank detection, e-mail format through Android's built-in pattern, and a
 * varargs any-blank test.
 */
package com.drarivex.util;

import android.util.Patterns;

public class StringUtil {

	public static boolean isEmptyString(String param)
	{
		if (param == null || param.trim().isEmpty())
			return true;
		
		return false;
	}
	
	public static boolean isEmailFormat(String param)
	{
		return Patterns.EMAIL_ADDRESS.matcher(param).matches();
	}
	
	/**
	 * Stops at the first null or whitespace-only item; called with no arguments it returns false.
	 */
	public static boolean hasAnyEmptyString(String... param)
	{
		boolean hasEmpty = false;
		
		for (String item : param)
		{
			if (StringUtil.isEmptyString(item))
			{
				hasEmpty = true;
				break;
			}
		}
		
		return hasEmpty;
	}
}
