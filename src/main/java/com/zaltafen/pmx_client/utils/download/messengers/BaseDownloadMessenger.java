/*
 * Builds Android Messages with at most one payload each, stored in a Bundle under KEY_DATA, and
 * reads such payloads back with a type check. Subclasses define the message codes. Fire-and-forget
 * sends go to the Messenger given to setMessenger, so it must be set before any send.
 * sendMessageWaitingForReply also sets an AutoReplyMessageListener's Messenger as replyTo, so the
 * receiver can answer through sendReplyMessage.
 */
package com.zaltafen.pmx_client.utils.download.messengers;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;

public class BaseDownloadMessenger {
    private static final String LOG_TAG = "BaseDownloadMessenger";
    public static final String KEY_DATA = "data";
    private Messenger mMessenger;

    public void setMessenger(Messenger messenger) {
        mMessenger = messenger;
    }

    protected void sendMessage(Message message) {
        sendMessage(mMessenger, message);
    }

    protected void sendMessage(int what) {
        sendMessage(getMessage(what));
    }

    private Message getMessage(int what) {
        return Message.obtain(null, what);
    }

    /**
     * A RemoteException is only logged, so callers get no sign that delivery failed.
     */
    protected void sendMessage(Messenger messenger, Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, ":: sendMessageWaitingForReply ::", e);
        }
    }

    protected void sendMessage(int what, Object data) {
        sendMessage(getMessageWithData(what, data));
    }

    private Message getMessageWithData(int what, Object data) {
        Message message = getMessage(what);
        message.setData(createDataBundle(data));
        return message;
    }

    private Bundle createDataBundle(Object data) {
        Bundle result = new Bundle();

        // Only Boolean, String, Long, Parcelable and ArrayList payloads are stored. Null or any
        // other type, such as an Integer, leaves the Bundle empty, and getData later reports that
        // as null data. ArrayList payloads are stored as parcelable lists, so their elements are
        // expected to be Parcelable.
        if (data instanceof Boolean)
            result.putBoolean(KEY_DATA, (Boolean) data);
        else if (data instanceof String)
            result.putString(KEY_DATA, (String) data);
        else if (data instanceof Long)
            result.putLong(KEY_DATA, (Long) data);
        else if (data instanceof Parcelable)
            result.putParcelable(KEY_DATA, (Parcelable) data);
        else if (data instanceof ArrayList<?>)
            result.putParcelableArrayList(KEY_DATA, (ArrayList<? extends Parcelable>) data);

        return result;
    }

    public <T> T getData(Message message, Class<T> c) throws ClassNotFoundException {
        Bundle bundle = message.getData();

        // Set classloader to be able to deserialize automatic
        bundle.setClassLoader(this.getClass().getClassLoader());

        Object result = bundle.get(KEY_DATA);
        // The payload's runtime class is compared with c through Utils.equals rather than
        // instanceof. A missing value and a type mismatch both surface as ClassNotFoundException,
        // which AutoReplyMessageListener logs.
        if(result != null && Utils.equals(result.getClass(), c))
            return (T) result;
        else if (result == null)
            throw new ClassNotFoundException("Remote data is null");
        else
            throw new ClassNotFoundException("Remote data is from class " + result.getClass().getSimpleName() + " but expected was " + c.getSimpleName());
    }

    protected void sendMessageWaitingForReply(int what, Object data, AutoReplyMessageListener autoReplyMessageListener) {
        sendMessage(autoReplyMessageListener, getMessageWithData(what, data));
    }

    private void sendMessage(AutoReplyMessageListener autoReplyMessageListener, Message message) {
        // replyTo tells the receiver where to answer, and the answer arrives in the listener's
        // Handler.
        message.replyTo = autoReplyMessageListener.getMessenger();
        sendMessage(message);
    }

    protected void sendMessageWaitingForReply(int what, AutoReplyMessageListener autoReplyMessageListener) {
        sendMessage(autoReplyMessageListener, getMessage(what));
    }

    public void sendReplyMessage(Messenger messenger, Object data) {
        // Replies always use what = 0, because the listener reads only the data and ignores the
        // code.
        sendMessage(messenger, getMessageWithData(0, data));
    }
}
