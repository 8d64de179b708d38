package com.zaltafen.pmx_client.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app's one Otto bus. Events posted from any thread reach their subscribers on the main
 * thread.
 */
public class EventBusProvider {

    private static final Bus mBus = new MainThreadBus();

    public static Bus getInstance() {
        return mBus;
    }

    /**
     * A post from a background thread is handed to the main looper; a post on the main thread is
     * delivered at once.
     */
    private static class MainThreadBus extends Bus {

        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ANY lets register and post be called from any thread; delivery on the main thread
            // comes from post below.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Handed-over events keep their order among themselves but can arrive after events
                // posted on the main thread meanwhile.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
