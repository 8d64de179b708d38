package com.zaltafen.pmx_client.utils;

/**
 * Class for keeps remote config key.
 */
public class RemoteConfigKeys {

    /**
     * Keys read from remote config; values must match the names defined on the config side.
     */
    public static final String ANALYTICS_ENABLED = "analytics_enabled";
    public static final String SHOW_ANALYTICS_OPT_IN_DIALOG = "show_analytics_opt_in_dialog";

}
