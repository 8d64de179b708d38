package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;

/**
 * Implements every UpdateListener callback as an empty method, so callers can subclass it and
 * override only the events they need.
 */
public class UpdaterAdapter<ParsedResponse> implements UpdateListener<ParsedResponse> {

    @Override
    public void onNothingDidChange() {

    }

    @Override
    public void onJsonParsed(ParsedResponse result) {

    }

    @Override
    public void onDatabaseUpdated(ParsedResponse result) {

    }

    @Override
    public void onResponseFailed(String errorMessage) {

    }

    @Override
    public void onDatabaseUpdateFailed() {

    }
}
