/*
 * Marks a field, at runtime, with the XML attribute that fills it and whether that value is parsed
 * as a long.
 */
package com.drarivex.ha.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD })
public @interface ModelField
{
	String field();

	boolean isLong();
}
