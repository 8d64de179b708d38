/*
 * Reports a failed bitmap load, embedding the given error text.
 */
package com.zaltafen.pmx_client.exceptions;

public class LoadBitmapException extends Exception
{
	public LoadBitmapException(String e)
	{
		super(":: Bitmap loading failed :: " + e);
	}
}
