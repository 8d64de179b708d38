package com.zaltafen.pmx_client.exceptions;

import com.zaltafen.pmx_client.models.edition.Page;

public class BookmarkNotFoundException extends Exception
{
	public BookmarkNotFoundException()
	{
		super("No bookmark found");
	}

	/**
	 * Names the page (and its edition) that has no bookmark.
	 */
	public BookmarkNotFoundException(Page page)
	{
		// page must not be null; its id and edition id go into the message.
		super("No bookmark found of page with id: " + page.mId + " in edition with id: " + page.getEditionId());
	}
}
