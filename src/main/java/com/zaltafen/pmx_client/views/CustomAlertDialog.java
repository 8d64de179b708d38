/*
 * Builds a title-less dialog from a fixed layout whose title, message, optional check box and
 * buttons are filled in by setter calls after construction. Each button setter inflates a button
 * and wires a click handler that passes the standard DialogInterface button constant to the
 * caller's listener and may then dismiss. The button is then appended to the buttons row with
 * density-scaled margins. Buttons and check boxes are added in call order, so the order of setter
 * calls sets their on-screen order, and repeated calls add more views. Every dismiss() call,
 * including auto-dismiss from a button, also notifies the separate no-argument dismiss listener.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.UiUtils;

public class CustomAlertDialog extends Dialog{

    /**
     * Callback with no arguments, kept apart from DialogInterface.OnDismissListener; it is fired
     * from the overridden dismiss().
     */
    public interface OnDismissListener{
        public abstract void onDismiss();
    }

    /**
     * Read once in the constructor; only its density is used, to turn the 15 dp button margins
     * into pixels.
     */
    private DisplayMetrics mDisplayMetrics;
    /**
     * Container that every button setter appends to; it is looked up in initViews, so it is null
     * until the constructor finishes.
     */
    private LinearLayout mButtonsRow;

    private OnDismissListener mOnDismissListener;

    public CustomAlertDialog(Context context){
        super(context);
        // The window feature has to be requested before setContentView, which is why this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert_dialog_layout);
        // Both init steps rely on setContentView having run, since initViews looks up the buttons
        // row in the inflated content.
        initDensity();
        initViews();
    }

    private void initDensity(){
        mDisplayMetrics = getContext().getResources().getDisplayMetrics();
    }

    private void initViews(){
        mButtonsRow = (LinearLayout) findViewById(R.id.custom_alert_dialog_buttons_row);
    }

    @Override
    public void setTitle(int stringId) {
        // The view is looked up on each call rather than cached; the id has to exist in the dialog
        // layout.
        TextView titleTextView = (TextView) findViewById(R.id.custom_alert_dialog_title);
        titleTextView.setText(stringId);
    }

    @Override
    public void setTitle(CharSequence title){
        TextView titleTextView = (TextView) findViewById(R.id.custom_alert_dialog_title);
        titleTextView.setText(title);
    }

    public void setMessage(int stringId){
        TextView messageTextView = (TextView) findViewById(R.id.custom_alert_dialog_message);
        messageTextView.setText(stringId);
    }

    public void setMessage(String message){
        TextView messageTextView = (TextView) findViewById(R.id.custom_alert_dialog_message);
        messageTextView.setText(message);
    }

    /**
     * isAutoDismiss decides whether the dialog closes right after the listener runs; the listener
     * may be null, in which case a click only dismisses, or does nothing when isAutoDismiss is
     * false.
     */
    public void setPositiveButton(int stringId, final DialogInterface.OnClickListener onClickListener, final boolean isAutoDismiss){
        Button positiveButton = createButton(stringId);
        setButtonOnClickListener(positiveButton, onClickListener, DialogInterface.BUTTON_POSITIVE, isAutoDismiss);
        mButtonsRow.addView(positiveButton, createButtonLayoutParams());
    }

    /**
     * Shorthand that always dismisses after the click.
     */
    public void setPositiveButton(int stringId, DialogInterface.OnClickListener onClickListener){
        setPositiveButton(stringId, onClickListener, true);
    }

    private Button createButton(int stringId){
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root, so the caller supplies the layout params from
        // createButtonLayoutParams when adding it.
        Button buttonText = (Button)inflater.inflate(R.layout.custom_alert_dialog_button_layout, null);
        buttonText.setText(stringId);
        return buttonText;
    }

    /**
     * value is the DialogInterface button constant passed on to the listener, so one listener can
     * serve several buttons by switching on it.
     */
    private void setButtonOnClickListener(final View button, final DialogInterface.OnClickListener onClickListener, final int value, final boolean isAutoDismiss){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismissal, so it still sees the dialog showing;
                // dismiss() then also fires the custom dismiss listener.
                invokeOnClickListener(onClickListener, value);
                if(isAutoDismiss){
                    CustomAlertDialog.this.dismiss();
                }
            }
        });
    }

    private void invokeOnClickListener(DialogInterface.OnClickListener onClickListener, int value){
        if(onClickListener != null){
            onClickListener.onClick(this, value);
        }
    }

    /**
     * A fresh params object per button, wrap content with equal 15 dp margins on every side; at
     * density 2.0 each margin is (int)(15 * 2.0) = 30 px, at 1.5 it is (int)22.5 = 22 px.
     */
    private LinearLayout.LayoutParams createButtonLayoutParams(){
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.leftMargin = (int)(15 * mDisplayMetrics.density);
        buttonParams.rightMargin = (int)(15 * mDisplayMetrics.density);
        buttonParams.topMargin = (int)(15 * mDisplayMetrics.density);
        buttonParams.bottomMargin = (int)(15 * mDisplayMetrics.density);
        return buttonParams;
    }

    public void setNegativeButton(int stringId, final DialogInterface.OnClickListener onClickListener, final boolean isAutoDismiss){
        Button negativeButton = createButton(stringId);
        setButtonOnClickListener(negativeButton, onClickListener, DialogInterface.BUTTON_NEGATIVE, isAutoDismiss);
        mButtonsRow.addView(negativeButton, createButtonLayoutParams());
    }

    public void setNegativeButton(int stringId, final DialogInterface.OnClickListener onClickListener){
        setNegativeButton(stringId, onClickListener, true);
    }

    public void setNeutralButton(int stringId, final DialogInterface.OnClickListener onClickListener, final boolean isAutoDismiss){
        Button neutralButton = createButton(stringId);
        setButtonOnClickListener(neutralButton, onClickListener, DialogInterface.BUTTON_NEUTRAL, isAutoDismiss);
        mButtonsRow.addView(neutralButton, createButtonLayoutParams());
    }

    public void setNeutralButton(int stringId, final DialogInterface.OnClickListener onClickListener){
        setNeutralButton(stringId, onClickListener, true);
    }

    /**
     * Appends a check box after the existing children of the main dialog layout; the listener
     * receives every checked-state change, and each call adds another check box.
     */
    public void setCheckBox(int stringId, CompoundButton.OnCheckedChangeListener onCheckedChangeListener){
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.custom_alert_dialog_check_box_layout, null);
        LinearLayout layout = (LinearLayout) findViewById(R.id.custom_alert_dialog_layout);

        int checkBoxColor = context.getResources().getColor(R.color.dialog_text);
        checkBox.setText(stringId);
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        layout.addView(checkBox, createCheckBoxLayoutParams());
        // Tinting is applied after the check box is attached, using the dialog text color on the
        // check mark drawable.
        UiUtils.setCheckBoxColor(checkBox, R.drawable.apptheme_btn_check_holo_light_selector, checkBoxColor);
    }

    private LinearLayout.LayoutParams createCheckBoxLayoutParams(){
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        return buttonParams;

    }

    /**
     * Replaces any earlier listener; null turns the notification off.
     */
    public void setOnDismissListener(OnDismissListener onDismissListener){
        mOnDismissListener = onDismissListener;
    }

    @Override
    public void dismiss(){
        super.dismiss();
        invokeOnDismissListener();
    }

    private void invokeOnDismissListener(){
        if(mOnDismissListener != null){
            mOnDismissListener.onDismiss();
        }
    }
}
