/*
 * Signals a missing widget icon, with a caller's message or one built from the widget id.
 */
package com.zaltafen.pmx_client.exceptions;

public class WidgetIconNotFoundException extends Exception
{
	public WidgetIconNotFoundException(String message)
	{
		super(message);
	}

	public WidgetIconNotFoundException(long widgetId)
	{
		super("No widget icon found for widget id: " + widgetId);
	}
}
