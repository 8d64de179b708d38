/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity (jfeinstein SlidingMenu,
 * not served by any registry). A FragmentActivity whose window content is a SlidingMenu, attached
 * in onCreate: setContentView fills its content and setBehindContentView its primary menu, both
 * inflated through the activity's LayoutInflater, so <fragment> tags in them join the activity's
 * support FragmentManager. Back closes an open menu before anything else.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An activity with a sliding menu around its content.
 */
public class SlidingActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        super.setContentView(mSlidingMenu);
    }

    /**
     * Unlike the library, only this overload fills the content; setContentView(View) replaces the
     * whole SlidingMenu.
     */
    @Override
    public void setContentView(int layoutResID) {
        mSlidingMenu.setContent(layoutResID);
    }

    /**
     * Sets the primary menu; SlidingMenu.setMenu replaces it.
     */
    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(layoutResID);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent(true);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
