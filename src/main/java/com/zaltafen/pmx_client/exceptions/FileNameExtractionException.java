/*
 * Wraps the reason a file name could not be extracted into the message.
 */
package com.zaltafen.pmx_client.exceptions;

public class FileNameExtractionException extends Exception
{
	public FileNameExtractionException(String errorMessage)
	{
		super("The extraction of the file name failed because: " + errorMessage);
	}
}
