package com.zaltafen.pmx_client.listener;

import android.view.View;

/**
 * Told once a view has been laid out, so its size is known.
 */
public interface LayoutPreparedListener {

    /**
     * view has its width and height set here, unlike before layout.
     */
    void onLayoutPrepared(View view);
}
