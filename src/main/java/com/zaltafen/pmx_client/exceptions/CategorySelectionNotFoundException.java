/*
 * Checked exception whose fixed message says no category selection exists.
 */
package com.zaltafen.pmx_client.exceptions;

public class CategorySelectionNotFoundException extends Exception
{
	public CategorySelectionNotFoundException()
	{
		super("No category selection found");
	}
}
