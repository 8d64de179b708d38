package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts with the application context, from any thread; toasts always appear on the main
 * thread.
 */
public class Toaster {

    private static Context mContext;
    private static Handler mMainHandler;

    public static void instantiate(Context context) {
        // The application context keeps no activity alive after it ends. instantiate must run
        // before any toast, since mContext and mMainHandler start as null.
        mContext = context.getApplicationContext();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public static void toastLong(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    public static void toastLong(int messageResId, Object... formatArgs) {
        show(getString(messageResId, formatArgs), Toast.LENGTH_LONG);
    }

    public static void toastShort(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void toastShort(int messageResId, Object... formatArgs) {
        show(getString(messageResId, formatArgs), Toast.LENGTH_SHORT);
    }

    /**
     * Without arguments the string is taken as it is, so a plain "%" in it is not read as a format.
     */
    private static String getString(int messageResId, Object... formatArgs) {
        return formatArgs.length == 0
                ? mContext.getString(messageResId)
                : mContext.getString(messageResId, formatArgs);
    }

    private static void show(final String message, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(mContext, message, duration).show();
        } else {
            // A toast needs a thread with a looper, so calls from other threads are posted to the
            // main one.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, duration).show();
                }
            });
        }
    }
}
