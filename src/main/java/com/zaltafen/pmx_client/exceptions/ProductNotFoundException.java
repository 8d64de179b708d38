/*
 * Signals that no purchase product matches the given id.
 */
package com.zaltafen.pmx_client.exceptions;

public class ProductNotFoundException extends Exception
{
	public ProductNotFoundException(String productId)
	{
		super("Purchase product not found with id: " + productId);
	}
}
