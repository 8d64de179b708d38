/*
 * Signals that no shop belongs to the cover with the given id.
 */
package com.zaltafen.pmx_client.exceptions;

public class ShopNotFoundException extends Exception
{
	public ShopNotFoundException(long coverId)
	{
		super("Shop not found of cover with id " + coverId);
	}
}
