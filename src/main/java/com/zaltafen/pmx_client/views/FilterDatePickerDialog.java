/*
 * Dialog form of the date picker overlay: a themed, title-less dialog at 80% of screen width
 * holding a date picker plus OK and cancel buttons. Picker changes go straight to the listener
 * given at construction. OK only closes the dialog, while cancel reports the year and month last
 * passed to setSelectedDate, with day 1, and then closes.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.utils.UiUtils;

public class FilterDatePickerDialog extends Dialog implements View.OnClickListener, DatePickerOverlay{

    private static final String LOG_TAG = FilterDatePickerDialog.class.getSimpleName();

    private DatePicker mDatePicker;
    /**
     * Year and month from the last setSelectedDate call, reported again on cancel; both stay 0 if
     * that method was never called.
     */
    private int mSelectedYear;
    private int mSelectedMonth;
    private DatePicker.OnDateChangedListener mOnDateChangedListener;

    public FilterDatePickerDialog(Context context, DatePicker.OnDateChangedListener onDateChangedListener) {
        super(context, R.style.DialogEditTextTheme);
        mOnDateChangedListener = onDateChangedListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_date_picker_dialog);
        setDialogWidth();
        initViews();
    }

    private void setDialogWidth() {
        // A 1080 px wide screen gives (int)(1080 * 0.80) = 864 px; the height follows the content.
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.80);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initViews() {
        initDatePicker();
        initButtons();
    }

    private void initDatePicker() {
        mDatePicker = (DatePicker) findViewById(R.id.filter_date_picker_dialog_date_picker);
        UiUtils.trySetDatePickerDividerColor(mDatePicker, R.color.active);
        UiUtils.tryRemoveDayScroller(mDatePicker);
    }

    private void initButtons() {
        initButton(R.id.filter_date_picker_dialog_ok_button);
        initButton(R.id.filter_date_picker_dialog_cancel_button);
    }

    private void initButton(int buttonId) {
        View button = findViewById(buttonId);
        button.setOnClickListener(this);
    }

    @Override
    public void setSelectedDate(int year, int monthOfYear, int dayOfMonth) {
        mSelectedYear = year;
        mSelectedMonth = monthOfYear;
        // init also installs the listener, so later picker changes reach it directly.
        mDatePicker.init(year, monthOfYear, dayOfMonth, mOnDateChangedListener);
    }

    @Override
    public int getHeight() {
        // The overlay interface asks for a size, and this dialog always reports 0 for both height
        // and width.
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public void setMinDate(long minDate) {
        mDatePicker.setMinDate(minDate);
    }

    @Override
    public void setMaxDate(long maxDate) {
        mDatePicker.setMaxDate(maxDate);
    }

    @Override
    public void onClick(View view) {
        // Any click source other than the OK button takes the cancel path.
        if(view.getId() == R.id.filter_date_picker_dialog_ok_button) {
            onClickOK();
        } else {
            onClickCancel();
        }
    }

    private void onClickOK() {
        dismiss();
    }

    private void onClickCancel() {
        if(mOnDateChangedListener != null) {
            // The day is fixed at 1 rather than taken from the picker.
            mOnDateChangedListener.onDateChanged(mDatePicker, mSelectedYear, mSelectedMonth, 1);
        }
        dismiss();
    }
}
