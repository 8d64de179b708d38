/*
 * Shows a date picker in a popup dropped below an anchor view and matched to the anchor's width,
 * implementing the same overlay contract as the dialog variant. Date setters forward to the inner
 * picker, whose changes go to the listener given at construction. show() and dismiss() report the
 * popup content's size to an optional listener, with 0 x 0 on dismiss. activateDismissListener
 * attaches a touch handler to an ancestor of the anchor that closes the popup on any touch there.
 */
package com.zaltafen.pmx_client.views;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.OnSizeChangedListener;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;

public class DatePickerPopup extends PopupWindow implements DatePickerOverlay {

    private View mLayout;
    private View mAnchorView;
    private DatePicker mDatePicker;
    private DatePicker.OnDateChangedListener mOnDateChangedListener;
    private OnSizeChangedListener mOnSizeChangedListener;

    public DatePickerPopup(View anchorView, DatePicker.OnDateChangedListener onDateChangedListener) {
        // The anchor may not be measured yet, in which case this width is 0; initWidth sets it
        // again from the anchor's width once its layout callback fires.
        super(anchorView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        mAnchorView = anchorView;
        mOnDateChangedListener = onDateChangedListener;

        LayoutInflater layoutInflater = LayoutInflater.from(anchorView.getContext());
        mLayout = layoutInflater.inflate(R.layout.date_picker_popup, null);
        setContentView(mLayout);

        initWidth(anchorView);
        initDatePicker();
    }

    private void initWidth(View anchorView) {
        UiUtils.waitForLayoutPrepared(anchorView, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View v) {
                DatePickerPopup.this.setWidth(v.getWidth());
            }
        });
    }

    private void initDatePicker() {
        mDatePicker = (DatePicker) mLayout.findViewById(R.id.popup_date_picker);
        UiUtils.trySetDatePickerDividerColor(mDatePicker, R.color.active);
        UiUtils.tryRemoveDayScroller(mDatePicker);
    }

    @Override
    public void setSelectedDate(int year, int monthOfYear, int dayOfMonth) {
        // init sets the date and the listener together, so the construction-time listener is
        // reinstalled on each call; monthOfYear uses DatePicker's zero-based months.
        mDatePicker.init(year, monthOfYear, dayOfMonth, mOnDateChangedListener);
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
    public void show() {
        // The content size is only known once the shown layout is laid out, so the size callback
        // is registered after showing.
        showAsDropDown(mAnchorView);
        waitForSizeChanged();
    }

    private void waitForSizeChanged() {
        UiUtils.waitForLayoutPrepared(mLayout, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View v) {
                DatePickerPopup.this.invokeOnSizeChanged(v.getWidth(), v.getHeight());
            }
        });
    }

    private void invokeOnSizeChanged(int width, int height) {
        if(mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(width, height);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Reports 0 x 0 after closing so the size listener learns the popup no longer takes space.
        invokeOnSizeChanged(0, 0);
    }

    public void activateDismissListener(final Class<?> filteredClass) {
        // Starts at the anchor's direct parent, which has to be a ViewGroup for this cast.
        setOnTouchListenerToParent((ViewGroup) mAnchorView.getParent(), filteredClass, new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                DatePickerPopup.this.dismiss();
                // Returning false leaves the touch unconsumed, so the touched view still handles
                // it after the popup closes.
                return false;
            }
        });
    }

    // Walks up the view hierarchy until the root or a parent of the given class is reached
    private void setOnTouchListenerToParent(ViewGroup viewGroup, Class<?> filteredClass, View.OnTouchListener onTouchListener) {
        ViewParent parent = viewGroup.getParent();
        // For example, with the anchor in a LinearLayout inside a ScrollView and filteredClass
        // ScrollView.class, the listener is set on the ScrollView, replacing any touch listener it
        // had.
        if (!(parent instanceof ViewGroup) || Utils.equals(viewGroup.getClass(), filteredClass)) {
            viewGroup.setOnTouchListener(onTouchListener);
        } else {
            setOnTouchListenerToParent((ViewGroup) parent, filteredClass, onTouchListener);
        }
    }

    @Override
    public int getHeight() {
        // Reports the content layout's height, or 0 when no layout exists, rather than the height
        // stored in the popup window.
        return mLayout == null ? 0 : mLayout.getHeight();
    }

    /**
     * Null turns size notifications off.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        mOnSizeChangedListener = onSizeChangedListener;
    }
}
