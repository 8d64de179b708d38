package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * The pending file downloads of one edition, in download order, safe to use from several threads.
 * A new queue is neither active nor stopped; activate() starts it and stop() pauses it, keeping
 * its content.
 */
public class DownloadQueue extends ConcurrentLinkedDeque<DownloadCallable> {

    /**
     * Volatile so a change made on one thread is seen by the download threads. Setting the two
     * flags together is not atomic.
     */
    private volatile boolean mIsActive;
    private volatile boolean mIsStopped;

    /**
     * activate and stop each clear the other flag, so at most one is true. Both are false only
     * before the first call.
     */
    public void activate() {
        mIsActive = true;
        mIsStopped = false;
    }

    public void stop() {
        mIsStopped = true;
        mIsActive = false;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isStopped() {
        return mIsStopped;
    }
}
