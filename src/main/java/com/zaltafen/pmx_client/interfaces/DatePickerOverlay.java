package com.zaltafen.pmx_client.interfaces;

/**
 * A date picker shown over the filter overlay, either as a drop-down popup or as a dialog.
 */
public interface DatePickerOverlay {

    void setSelectedDate(int year, int monthOfYear, int dayOfMonth);

    void setMinDate(long minDate);

    void setMaxDate(long maxDate);

    void show();

    void dismiss();

    /**
     * Lets callers avoid showing the picker twice or dismissing one that is hidden.
     */
    boolean isShowing();

    int getWidth();

    int getHeight();
}
