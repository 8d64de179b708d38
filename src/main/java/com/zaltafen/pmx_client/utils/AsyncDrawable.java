/*
 * A BitmapDrawable showing the given bitmap while holding only a weak reference to the worker
 * task, so the drawable never keeps that task alive. getBitmapWorkerTask returns null once the
 * task has been garbage-collected.
 */
package com.zaltafen.pmx_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable<DrawableTask> extends BitmapDrawable {
    private final WeakReference<DrawableTask> mBitmapWorkerTaskReference;

    public AsyncDrawable(Resources res, Bitmap bitmap,
            DrawableTask bitmapWorkerTask) {
        super(res, bitmap);
        mBitmapWorkerTaskReference =
                new WeakReference<>(bitmapWorkerTask);
    }

    public DrawableTask getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference.get();
    }
}
