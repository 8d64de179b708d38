/*
 * Signals a missing edition, either a null edition or an unknown id.
 */
package com.zaltafen.pmx_client.exceptions;

public class EditionNotFoundException extends Exception
{
	public EditionNotFoundException()
	{
		super("The desired edition is null");
	}

	public EditionNotFoundException(long editionId)
	{
		super("No edition found with id: " + editionId);
	}
}
