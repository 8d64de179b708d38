/*
 * Signals that no hotzone view exists for a widget id.
 */
package com.zaltafen.pmx_client.exceptions;

public class HotzoneViewNotFoundException extends Exception
{
	public HotzoneViewNotFoundException(long widgetId)
	{
		super("No hotzoneView found with widgetId: " + widgetId);
	}
}
