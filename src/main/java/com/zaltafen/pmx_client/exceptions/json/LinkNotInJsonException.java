/*
 * Narrower DataNotInJsonException for a missing URL; its message adds a hint to use ApiUrls from
 * preferences instead.
 */
package com.zaltafen.pmx_client.exceptions.json;

public class LinkNotInJsonException extends DataNotInJsonException {

    public LinkNotInJsonException(String objectType) {
        super(objectType +
                " url -> if you want to use the required url, use the ApiUrls object from preferences instead");
    }
}
