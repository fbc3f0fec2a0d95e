/*
 * Checked exception that only hands its message to Exception and adds no state.
 */
package com.drarivex.ha.frame;

public class DuplicateLocationNameException extends Exception{
	private static final long serialVersionUID = -4429366583731420824L;

	public DuplicateLocationNameException(String msg) {
		super(msg);
	}

}
