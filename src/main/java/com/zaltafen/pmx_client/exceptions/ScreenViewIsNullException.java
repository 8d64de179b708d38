/*
 * Checked exception whose fixed message says no screen view exists to screenshot.
 */
package com.zaltafen.pmx_client.exceptions;

public class ScreenViewIsNullException extends Exception
{
	public ScreenViewIsNullException()
	{
		super("There is no screen view to take a screenshot of");
	}
}
