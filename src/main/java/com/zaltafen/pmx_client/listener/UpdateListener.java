package com.zaltafen.pmx_client.listener;

/**
 * Told the steps of an updater's request: unchanged (304), parsed, stored, or failed.
 */
public interface UpdateListener<ParsedResponse> {

    /**
     * Called on 304; there is no body then, so nothing is parsed or stored.
     */
    void onNothingDidChange();

    void onJsonParsed(ParsedResponse result);

    void onDatabaseUpdated(ParsedResponse result);

    void onResponseFailed(String errorMessage);

    void onDatabaseUpdateFailed();
}
