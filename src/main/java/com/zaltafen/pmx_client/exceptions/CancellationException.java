/*
 * Checked exception whose fixed message says the download was cancelled.
 */
package com.zaltafen.pmx_client.exceptions;

public class CancellationException extends Exception
{
	public CancellationException()
	{
		super("The download was cancelled");
	}
}
