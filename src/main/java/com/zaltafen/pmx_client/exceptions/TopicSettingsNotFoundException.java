/*
 * Checked exception whose fixed message says no topic settings were found.
 */
package com.zaltafen.pmx_client.exceptions;

public class TopicSettingsNotFoundException extends Exception
{
	public TopicSettingsNotFoundException()
	{
		super("No topic settings found");
	}
}
