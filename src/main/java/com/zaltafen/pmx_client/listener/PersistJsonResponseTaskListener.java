package com.zaltafen.pmx_client.listener;

/**
 * Told by a persist task once the response JSON is parsed, before it is stored.
 */
public interface PersistJsonResponseTaskListener<RequestResult> {

    /**
     * Called before storing, so parsedResult is not yet in the database.
     */
    void onJsonParsed(RequestResult parsedResult);
}
