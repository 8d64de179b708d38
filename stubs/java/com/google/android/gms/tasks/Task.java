/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks, not served by any
 * registry). The stand-ins only hand out completed tasks (see Tasks.forResult); listeners added
 * to one are called on the main looper.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of an asynchronous operation.
 */
public class Task<TResult> {

    private final boolean mIsSuccessful;

    Task(boolean isSuccessful) {
        mIsSuccessful = isSuccessful;
    }

    public boolean isSuccessful() {
        return mIsSuccessful;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
