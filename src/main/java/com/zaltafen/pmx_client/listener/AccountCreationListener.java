package com.zaltafen.pmx_client.listener;

/**
 * Told how the account create or update request ended.
 */
public interface AccountCreationListener {

    /**
     * One of these two methods is called for each request.
     */
    void onAccountCreatedOrUpdated();

    void onAccountCreationFailed();
}
