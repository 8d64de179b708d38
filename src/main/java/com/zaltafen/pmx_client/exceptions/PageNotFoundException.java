/*
 * Signals a missing page with a default, custom, id or index message; an int argument selects the
 * index overload and a long the id one.
 */
package com.zaltafen.pmx_client.exceptions;

public class PageNotFoundException extends Exception
{
	public PageNotFoundException()
	{
		super("Current page is null");
	}

	public PageNotFoundException(String message)
	{
		super(message);
	}

	public PageNotFoundException(long pageId)
	{
		super("No page found with id: " + pageId);
	}

	public PageNotFoundException(int position)
	{
		super("No page found with pageIndex: " + position);
	}
}
