/*
 * A plain View filled with the hotzone highlight colour that carries a widget id and type and can
 * flash once: it fades from its current alpha to 0.3 over one second, then down to fully
 * transparent over another second.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;

public class HotzoneView extends View {

    private boolean mHasIcon;

    public long mWidgetId;
    public WidgetType mWidgetType;

    public HotzoneView(Context context) {
        super(context);
        setBackgroundResource(R.color.reader_widget_hotzone_highlighting);
    }

    public void setHasIcon(boolean hasIcon) {
        mHasIcon = hasIcon;
    }

    public boolean hasIcon() {
        return mHasIcon;
    }

    public void doAnimation() {
        doShowAnimation(null);
    }

    /**
     * The caller's listener is attached only to the second, fade-out step, so it is told when the
     * whole two-second flash ends; doAnimation passes null, so no one is told.
     */
    public void doShowAnimation(final AnimatorListenerAdapter listenerAdapter) {
        animate()
                .alpha(0.3f)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        HotzoneView.this.animate()
                                .alpha(0.0f)
                                .setDuration(1000)
                                .setListener(listenerAdapter);
                    }
                });
    }
}
