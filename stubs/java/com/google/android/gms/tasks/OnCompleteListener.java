/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services tasks, not
 * served by any registry).
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/**
 * Told when a Task completes.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
