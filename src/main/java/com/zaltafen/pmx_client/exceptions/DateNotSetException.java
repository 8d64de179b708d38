/*
 * Signals that a date value is unset, naming the field.
 */
package com.zaltafen.pmx_client.exceptions;

public class DateNotSetException extends Exception
{
	public DateNotSetException(String name)
	{
		super("Date is not set: " + name);
	}
}
