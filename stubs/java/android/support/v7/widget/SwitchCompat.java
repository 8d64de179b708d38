/*
 * Stand-in for android.support.v7.widget.SwitchCompat (appcompat-v7, not served by any registry):
 * the platform's own checkable Switch.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A checkable switch; layouts inflate it by this name.
 */
public class SwitchCompat extends Switch {

    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
