package com.zaltafen.server.communication.exceptions;

/**
 * Signals that the base server URL is not set, or was set empty.
 */
public class BaseServerUrlException extends Exception
{
    public BaseServerUrlException()
    {
        // The message is fixed and does not tell an unset URL from an empty one.
        super("Base server url is not set");
    }
}
