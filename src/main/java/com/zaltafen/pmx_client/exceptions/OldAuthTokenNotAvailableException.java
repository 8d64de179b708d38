/*
 * Checked exception whose fixed message says the old version's auth token is unavailable.
 */
package com.zaltafen.pmx_client.exceptions;

public class OldAuthTokenNotAvailableException extends Exception
{
	public OldAuthTokenNotAvailableException()
	{
		super("No auth token of the old app version available");
	}
}
