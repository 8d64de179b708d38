/*
 * Tracks whether a Spinner's dropdown is open by combining a click flag set in performClick with
 * window focus changes. Losing focus after a click counts as open, and any other focus change
 * counts as closed. With a listener set, each change calls onOpened, or calls onClosed once for
 * the click that opened it.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that can observe the "opened" state
 */
public class ObservableSpinner extends Spinner {

    private boolean mIsClicked;
    private boolean mIsOpen;

    private Listener mListener;

    public interface Listener {
        void onOpened();
        void onClosed();
    }

    public ObservableSpinner(Context context) {
        super(context);
    }

    public ObservableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        mIsClicked = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // For example, a click followed by focus loss gives open; regaining focus, or losing it
        // without a click, gives closed.
        mIsOpen = !hasFocus && mIsClicked;
        handleInvokeListenerIfNeeded();
    }

    private void handleInvokeListenerIfNeeded() {
        if (mListener != null) {
            handleInvokeListener();
        }
    }

    private void handleInvokeListener() {
        if (mIsOpen) {
            mListener.onOpened();
        } else {
            handleInvokeClosed();
        }
    }

    private void handleInvokeClosed() {
        if (mIsClicked) {
            mListener.onClosed();
            // Clearing the flag makes later focus changes without a new click report nothing.
            mIsClicked = false;
        }
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public boolean isOpen() {
        return mIsOpen;
    }
}
