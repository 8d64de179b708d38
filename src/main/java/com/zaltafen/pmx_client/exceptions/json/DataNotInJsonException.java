/*
 * Checked exception for JSON that lacks data; its message names the object type.
 */
package com.zaltafen.pmx_client.exceptions.json;

public class DataNotInJsonException extends Exception {

    public DataNotInJsonException(String objectType) {
        super("No data found in json of type: " + objectType);
    }
}
