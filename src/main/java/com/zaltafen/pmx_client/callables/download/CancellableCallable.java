package com.zaltafen.pmx_client.callables.download;

import java.util.concurrent.Callable;

/**
 * A Callable whose running call() can be asked to stop from another thread.
 */
public abstract class CancellableCallable<Result> implements Callable<Result> {

    /**
     * Called from another thread than call(); the callable stops as soon as it can.
     */
    public abstract void cancel();
}
