/*
 * Checked exception whose fixed message says no location was found.
 */
package com.zaltafen.pmx_client.exceptions;

public class LocationNotFoundException extends Exception
{
	public LocationNotFoundException()
	{
		super("No location found");
	}
}
