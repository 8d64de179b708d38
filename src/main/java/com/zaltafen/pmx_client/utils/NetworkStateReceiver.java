package com.zaltafen.pmx_client.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;

/**
 * Receives connectivity changes: lets the download service pause or resume its downloads and
 * tells the views through the bus.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a download manager that already exists is told; none is created here.
        if (DownloadManager.isReady()) {
            DownloadManager.getInstance().handleNetworkConnectionChangedAsync();
        }
        // Posted whether or not a download manager exists, so views refresh either way; the bus
        // delivers it on the main thread.
        EventBusProvider.getInstance().post(new NetworkChangedEvent());
    }
}
