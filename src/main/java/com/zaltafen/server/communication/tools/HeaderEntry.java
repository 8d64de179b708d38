/*
 * Mutable key/value pair that AbsRequest copies into a request header.
 */
package com.zaltafen.server.communication.tools;

public class HeaderEntry
{
    public String mKey;
    public String mValue;

    public HeaderEntry(String key, String value)
    {
        mKey = key;
        mValue = value;
    }
}
