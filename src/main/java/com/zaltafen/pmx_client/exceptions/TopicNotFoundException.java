/*
 * Signals that no topic belongs to the category with the given id.
 */
package com.zaltafen.pmx_client.exceptions;

public class TopicNotFoundException extends Exception
{
	public TopicNotFoundException(long categoryId)
	{
		super("Topic not found of category with id: " + categoryId);
	}
}
