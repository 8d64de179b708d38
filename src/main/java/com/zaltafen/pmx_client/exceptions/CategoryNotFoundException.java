/*
 * Signals a missing category, with a generic message or one naming its id.
 */
package com.zaltafen.pmx_client.exceptions;

public class CategoryNotFoundException extends Exception
{
	public CategoryNotFoundException()
	{
		super("No category found");
	}

	public CategoryNotFoundException(long categoryId)
	{
		super("No category found with id: " + categoryId);
	}
}
