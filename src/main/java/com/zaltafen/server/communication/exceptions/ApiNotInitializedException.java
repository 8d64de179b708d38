/*
 * Checked exception that carries only a caller-supplied message and adds no fields.
 */
package com.zaltafen.server.communication.exceptions;

public class ApiNotInitializedException extends Exception
{
    public ApiNotInitializedException(String message)
    {
        super(message);
    }
}
