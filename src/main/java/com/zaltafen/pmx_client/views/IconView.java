package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * A TextView that shows one icon glyph: the icon is a string (R.string.icon_*), so text size and
 * text colour (or a colour state list for selected and activated) style it.
 */
public class IconView extends TextView {

    public IconView(Context context) {
        super(context);
    }

    /**
     * @param typefaceStyle A Typeface style (e.g. Typeface.BOLD) applied to the icon.
     */
    public IconView(Context context, int typefaceStyle) {
        super(context);
        // getTypeface() keeps the current font family and changes only its style.
        setTypeface(getTypeface(), typefaceStyle);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setText(int) looks the id up as a string. Any other resource type throws.
     */
    public void setIcon(int iconResId) {        setText(iconResId);
    }

    public void setIcon(String icon) {
        setText(icon);
    }

    /**
     * Spins the icon around its centre until stopRotateAnimation is called.
     */
    public void startRotateAnimation() {
        // startAnimation replaces a running animation, so repeated calls do not stack.
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation));
    }

    public void stopRotateAnimation() {
        clearAnimation();
    }
}
