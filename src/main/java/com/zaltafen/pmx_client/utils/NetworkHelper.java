package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;

public class NetworkHelper {

    private static final String LOG_TAG = NetworkHelper.class.getSimpleName();

    /**
     * If this is used as a URLConnection timeout, which is in milliseconds, 100000 means 100
     * seconds.
     */
    public static final int TIMEOUT_URL_CONNECTION = 100000;

    /**
     * Checks if network is available
     *
     * @return - (true) if network is available otherwise (false)
     */
    public static boolean isNetworkAvailable() {
        try {

            // A missing service or no active network throws here rather than returning null, so
            // both cases fall into the catch and the method answers false.
            NetworkInfo networkInfo = getActiveNetworkInfo();
            return networkInfo.isConnected();

        } catch (Exception e) {
            Log.w(LOG_TAG, ":: isNetworkAvailable ::" + e.getMessage());
        }
        return false;
    }

    /**
     * Gets the current network info
     *
     * @return network info
     * @throws Exception if the connectivity manager or the active network info is null
     */
    private static NetworkInfo getActiveNetworkInfo() throws Exception {

        ConnectivityManager connectivityManager = (ConnectivityManager) PMXApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
                return networkInfo;
        }

        // Callers expect this throw, never a null return; isNetworkAvailable turns it into false.
        throw new Exception("ConnectivityManager or NetworkInfo is null");
    }

    /**
     * Checks if connected to wi-fi
     *
     * @return true - if network is wi-fi, otherwise false
     */
    public static boolean isConnectedToWifi() {
        // This asks for the Wi-Fi network specifically, not the active one, so the answer is
        // independent of which network is currently the default.
        ConnectivityManager connectivityManager = (ConnectivityManager) PMXApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo.isConnected();
        }
        return false;
    }
}
