package com.zaltafen.pmx_client.listener;

/**
 * Told on the executor's threads how each callable it ran ended.
 */
public interface CallableExecutorListener<CustomCallable> {

    /**
     * Runs on a worker thread; post to the main thread before touching views.
     */
    void onExecutionFinished(CustomCallable callable);

    void onExecutionFailed(CustomCallable callable, Exception exception);

    void onExecutionCancelled(CustomCallable callable);
}
