/*
 * Stand-in for com.google.android.gms.tasks.Tasks (Google Play services tasks, not served by any
 * registry): makes completed tasks for the other stand-ins.
 */
package com.google.android.gms.tasks;

/**
 * Factory of tasks.
 */
public final class Tasks {

    private Tasks() {
    }

    /**
     * A task that has completed successfully.
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        // Drops the result; the real task returns it from getResult.
        return new Task<>(true);
    }
}
