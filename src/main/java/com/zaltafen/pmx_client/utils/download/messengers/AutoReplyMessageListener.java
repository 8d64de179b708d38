/*
 * Wraps an Android Messenger whose Handler turns each incoming reply into a typed value for
 * handleReceivedData. The Class given to the constructor fixes the expected type, which
 * BaseDownloadMessenger.getData checks. A missing or mismatched payload is logged and never
 * delivered.
 */
package com.zaltafen.pmx_client.utils.download.messengers;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public abstract class AutoReplyMessageListener<T> {
    private static final String LOG_TAG = "AutoReplyMessageListener";
    private final BaseDownloadMessenger mDownloadMessenger = new BaseDownloadMessenger();
    private final Messenger mMessenger;

    public AutoReplyMessageListener(final Class<T> tClass) {
        // The no-argument Handler binds to the Looper of the constructing thread, so listeners
        // must be created on a thread that has one, such as the main thread.
        mMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                tryHandleReceivedMessage(msg, tClass);
            }
        });
    }

    private void tryHandleReceivedMessage(Message msg, Class<T> dataType) {
        try {
            handleReceivedData(mDownloadMessenger.getData(msg, dataType));
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, " :: tryHandleReceivedMessage :: ", e);
        }
    }

    public Messenger getMessenger() {
        return mMessenger;
    }

    public abstract void handleReceivedData(T data);

}
