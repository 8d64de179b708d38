package com.zaltafen.pmx_client.listener;

import android.graphics.Bitmap;

/**
 * Told when a bitmap loading task has set its bitmap or failed.
 */
public interface BitmapTaskListener {

    /**
     * Only one of the two callbacks fires for a given task.
     */
    void onBitmapLoaded(Bitmap bitmap);

    void onBitmapLoadingFailed(Exception e);
}
