/*
 * Adds a full-screen toggle icon to the standard Android media controller, pinned to its top-right
 * corner; the icon is built in the constructor, placed into the controller when setAnchorView
 * runs, and its clicks go to whatever listener the caller sets.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.IconView;

/**
 * extends the default media controller to add new controls
 */
public class PMXMediaController extends MediaController{
    private IconView mFullScreenIcon;
    private Context mContext;

    public PMXMediaController(Context context) {
        super(context);
        this.mContext = context;
        initFullScreenIcon();
    }

    private void initFullScreenIcon(){
        // Ten scaled by screen density and truncated to whole pixels: density 1.5 gives 15 px,
        // density 3.0 gives 30 px.
        int padding = (int) (PMXApplication.getDisplayMetrics().density * 10);
        mFullScreenIcon = new IconView(mContext);
        mFullScreenIcon.setIcon(R.string.icon_fullscreen_on);
        mFullScreenIcon.setTextColor(Color.WHITE);
        mFullScreenIcon.setTextSize(28);
        mFullScreenIcon.setPadding(padding, padding, padding, padding);
        mFullScreenIcon.setBackgroundResource(R.drawable.icon_selector);
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // Added after the super call, so as the last child of the frame it is drawn above the
        // standard controls.
        addView(mFullScreenIcon, layoutParams);
    }

    /**
     * The icon exists from construction, so this works before or after setAnchorView.
     */
    public void setOnFullScreenClickListener(View.OnClickListener fullScreenOnClickListener){
        mFullScreenIcon.setOnClickListener(fullScreenOnClickListener);
    }
}
