/*
 * Runs cancellable callables as CallableTasks while a semaphore caps how many are outstanding at
 * once, and reports each outcome to an optional listener. execute waits for a free permit, records
 * the task in a pool and starts it. The listener built for each task returns the permit and drops
 * the task from the pool before the outcome is forwarded. A shared cancel flag decides whether a
 * finish or failure is reported as cancelled, and execute clears that flag again.
 */
package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.callables.download.CancellableCallable;
import com.zaltafen.pmx_client.listener.CallableExecutorListener;
import com.zaltafen.pmx_client.task.CallableTask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Encapsulates the logic of executing a {@link CancellableCallable} in a {@link CallableTask}.
 * <p/>
 * Invoke {@link #execute(com.zaltafen.pmx_client.callables.download.CancellableCallable)} to execute your
 * {@link CancellableCallable} on another {@link Thread}.
 */
public class CallableExecutor<CallableResult, CustomCallable extends CancellableCallable<CallableResult>> {

    /**
     * Counts tasks between execute and their finish or failure callback; with 2 permits, a third
     * execute call waits until one of the first two reports back.
     */
    private Semaphore mSemaphore;
    private Set<CallableTask<CancellableCallable<CallableResult>, CallableResult>> mTaskPool;
    private CallableExecutorListener<CustomCallable> mDownloadListener;
    private boolean mIsCancelled;

    public CallableExecutor(int permits, CallableExecutorListener downloadListener) {
        mSemaphore = new Semaphore(permits);
        mDownloadListener = downloadListener;
        mTaskPool = new HashSet<>();
    }

    public void execute(CustomCallable callable) throws Exception {
        // Resetting here means a task left over from a cancelled batch that reports after this
        // point is reported as finished or failed, not cancelled.
        mIsCancelled = false;
        // Blocks the caller while all permits are taken; if the wait is interrupted, the exception
        // leaves before any task exists, so no permit is held.
        mSemaphore.acquire();
        CallableTask task = new CallableTask<>(callable);
        // The listener is set before the task starts, so the permit can be returned when the task
        // reports back.
        task.setListener(createTaskListener());
        mTaskPool.add(task);
        task.execute(new Void[0]);
    }

    private CallableTask.Listener createTaskListener() {
        return new CallableTask.Listener<CustomCallable, CallableResult>() {

            @Override
            public void onTaskFinished(CallableTask<CustomCallable, CallableResult> task) {
                clearCallable(task);
                handleInvokeExecutionFinished(task.getCallable());
            }

            @Override
            public void onTaskFailed(CallableTask<CustomCallable, CallableResult> task, Exception e) {
                clearCallable(task);
                handleInvokeExecutionFailed(e, task.getCallable());
            }
        };
    }

    /**
     * Releases even for a task that cancel already dropped from the pool, so cancelled tasks that
     * still report back return their permit; the remove is then a no-op.
     */
    private void clearCallable(CallableTask task) {
        mSemaphore.release();
        mTaskPool.remove(task);
    }

    private void handleInvokeExecutionFinished(CustomCallable callable) {
        if (mIsCancelled) {
            invokeExecutionCancelled(callable);
        } else {
            invokeExecutionFinished(callable);
        }
    }

    private void invokeExecutionCancelled(CustomCallable callable) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionCancelled(callable);
        }
    }

    private void invokeExecutionFailed(CustomCallable callable, Exception e) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionFailed(callable, e);
        }
    }

    /**
     * After cancel, a failure is reported as cancelled and the exception is not passed on.
     */
    private void handleInvokeExecutionFailed(Exception e, CustomCallable callable) {
        if (mIsCancelled) {
            invokeExecutionCancelled(callable);
        } else {
            invokeExecutionFailed(callable, e);
        }
    }

    private void invokeExecutionFinished(CustomCallable callable) {
        if (mDownloadListener != null) {
            mDownloadListener.onExecutionFinished(callable);
        }
    }

    /**
     * Right after cancel this is true even while cancelled tasks are still winding down, because
     * cancel empties the pool.
     */
    public boolean isEmpty() {
        return mTaskPool.isEmpty();
    }

    public void cancel() {
        mIsCancelled = true;
        for (CallableTask<CancellableCallable<CallableResult>, CallableResult> task : mTaskPool) {
            task.cancel();
        }
        // Drops the references without waiting; permits come back only as each cancelled task
        // reports to its listener.
        mTaskPool.clear();
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

}
