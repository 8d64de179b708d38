/*
 * Title-less dialog showing a fixed progress layout with one replaceable message line, which the
 * user can close with back or a touch outside.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    /**
     * Sets the text of the layout's message view on each call.
     */
    public void setMessage(String message) {
        ((TextView) findViewById(R.id.custom_progress_dialog_text)).setText(message);
    }
}
