/*
 * Signals a missing widget, with a caller's message or one naming the widget id.
 */
package com.zaltafen.pmx_client.exceptions;

public class WidgetNotFoundException extends Exception
{
	public WidgetNotFoundException(String message)
	{
		super(message);
	}

	public WidgetNotFoundException(long widgetId)
	{
		super("No widget found with id: " + widgetId);
	}
}
