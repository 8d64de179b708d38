/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (jfeinstein SlidingMenu, not
 * served by any registry). A FrameLayout holding a left (primary) and a right (secondary) menu
 * behind the content. Showing a menu makes it visible and slides the content aside until only the
 * behind offset of it is left on screen; showing the content slides it back and hides the menus.
 * In RIGHT mode the primary menu sits on the right, as in the library. A horizontal swipe on the
 * content opens the menu of that side, as the touch mode allows and outside the ignored views and
 * the ignored rect; a touch on the content beside an open menu closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawer with a menu on the left, on the right, or on both sides of the content.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    // What is on screen: the menu on the left, the content alone, or the menu on the right.
    private static final int PAGE_LEFT = 0;
    private static final int PAGE_CONTENT = 1;
    private static final int PAGE_RIGHT = 2;

    private static final int ANIMATION_DURATION = 250;

    private final FrameLayout mMenuFrame;
    private final FrameLayout mSecondaryMenuFrame;
    private final FrameLayout mContentFrame;

    private int mMode = LEFT;
    private int mTouchModeAbove;
    private int mBehindOffset;
    private float mFadeDegree;
    private final Paint mFadePaint = new Paint();
    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private int mShadowWidth;

    private final List<View> mIgnoredViews = new ArrayList<>();
    private Rect mIgnoredRect;

    private int mPage = PAGE_CONTENT;
    private boolean mIsAnimating;
    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mCanDrag;
    private boolean mIsDragging;
    private boolean mIsDownOnOpenContent;

    public SlidingMenu(Context context) {
        super(context);
        mMenuFrame = new FrameLayout(context);
        mSecondaryMenuFrame = new FrameLayout(context);
        mContentFrame = new FrameLayout(context);
        mMenuFrame.setVisibility(INVISIBLE);
        mSecondaryMenuFrame.setVisibility(INVISIBLE);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(mSecondaryMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFadePaint.setColor(Color.BLACK);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sets the content from a layout, inflated into this view through the activity's inflater.
     */
    public void setContent(int res) {
        mContentFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, mContentFrame, true);
    }

    /**
     * Sets the primary menu from a layout; &lt;fragment&gt; tags in it are added to the activity's
     * fragment manager.
     */
    public void setMenu(int res) {
        mMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, mMenuFrame, true);
    }

    /**
     * Sets the secondary (right) menu from a layout, used in LEFT_RIGHT mode.
     */
    public void setSecondaryMenu(int res) {
        mSecondaryMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, mSecondaryMenuFrame, true);
    }

    /**
     * LEFT, RIGHT or LEFT_RIGHT.
     */
    public void setMode(int mode) {
        mMode = mode;
        ((LayoutParams) mMenuFrame.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        requestLayout();
    }

    /**
     * How much of the content, in pixels, stays on screen beside an open menu.
     */
    public void setBehindOffset(int behindOffset) {
        mBehindOffset = behindOffset;
        requestLayout();
    }

    /**
     * How dark (0 to 1) a menu is drawn while it is sliding in from behind the content.
     */
    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setShadowWidth(int pixels) {
        mShadowWidth = pixels;
        invalidate();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    /**
     * Touches starting on this view do not open a menu. A view is held once, however often it is
     * added.
     */
    public void addIgnoredView(View view) {
        if (!mIgnoredViews.contains(view)) {
            mIgnoredViews.add(view);
        }
    }

    public void removeIgnoredView(View view) {
        mIgnoredViews.remove(view);
    }

    public void clearIgnoredViews() {
        mIgnoredViews.clear();
    }

    /**
     * Touches starting inside this rect, in screen coordinates, do not open a menu; the rect is
     * read at each touch, so its owner may keep changing it.
     */
    public void setIgnoredRect(Rect rect) {
        mIgnoredRect = rect;
    }

    /**
     * Shows the primary menu: the left one, or the right one in RIGHT mode.
     */
    public void showMenu(boolean animate) {
        showPage(mMode == RIGHT ? PAGE_RIGHT : PAGE_LEFT, animate);
    }

    /**
     * Shows the menu on the right: the secondary one in LEFT_RIGHT mode, the primary one in RIGHT
     * mode; in LEFT mode there is none and the content is shown.
     */
    public void showSecondaryMenu(boolean animate) {
        showPage(PAGE_RIGHT, animate);
    }

    public void showContent(boolean animate) {
        showPage(PAGE_CONTENT, animate);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public boolean isMenuShowing() {
        return mPage != PAGE_CONTENT;
    }

    /**
     * True while the menu on the right is showing (also the primary one in RIGHT mode).
     */
    public boolean isSecondaryMenuShowing() {
        return mPage == PAGE_RIGHT;
    }

    private View getMenuFrameForPage(int page) {
        if (page == PAGE_LEFT) {
            return mMode == RIGHT ? null : mMenuFrame;
        } else if (page == PAGE_RIGHT) {
            return mMode == LEFT ? null : (mMode == RIGHT ? mMenuFrame : mSecondaryMenuFrame);
        }
        return null;
    }

    private int getMenuWidth() {
        return getWidth() - mBehindOffset;
    }

    private float getContentTranslationForPage(int page) {
        if (page == PAGE_LEFT) {
            return getMenuWidth();
        } else if (page == PAGE_RIGHT) {
            return -getMenuWidth();
        }
        return 0;
    }

    /**
     * Moves to the page; OnCloseListener hears when a menu starts closing, OnOpenedListener when
     * a menu has finished opening.
     */
    private void showPage(int page, boolean animate) {
        final View menuFrame = getMenuFrameForPage(page);
        if (menuFrame == null) {
            page = PAGE_CONTENT;
        }
        if (page == mPage) {
            return;
        }
        mPage = page;
        mContentFrame.animate().cancel();
        if (menuFrame != null) {
            mMenuFrame.setVisibility(menuFrame == mMenuFrame ? VISIBLE : INVISIBLE);
            mSecondaryMenuFrame.setVisibility(menuFrame == mSecondaryMenuFrame ? VISIBLE : INVISIBLE);
        } else if (mCloseListener != null) {
            mCloseListener.onClose();
        }
        float translation = getContentTranslationForPage(page);
        if (animate) {
            mIsAnimating = true;
            mContentFrame.animate()
                    .translationX(translation)
                    .setDuration(ANIMATION_DURATION)
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            invalidate();
                        }
                    })
                    .setListener(new AnimatorListenerAdapter() {
                        private boolean mIsCancelled;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mIsCancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!mIsCancelled) {
                                onPageSettled();
                            }
                        }
                    });
        } else {
            mContentFrame.setTranslationX(translation);
            onPageSettled();
        }
    }

    private void onPageSettled() {
        mIsAnimating = false;
        if (mPage == PAGE_CONTENT) {
            mMenuFrame.setVisibility(INVISIBLE);
            mSecondaryMenuFrame.setVisibility(INVISIBLE);
        } else if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int menuWidth = MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset;
        mMenuFrame.getLayoutParams().width = menuWidth;
        mSecondaryMenuFrame.getLayoutParams().width = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // An open menu keeps the content beside it when the size changes, e.g. on rotation.
        if (!mIsAnimating) {
            mContentFrame.setTranslationX(getContentTranslationForPage(mPage));
        }
    }

    /**
     * Draws the shadow at the content's edge and darkens a menu that is not fully open yet.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float translation = mContentFrame.getTranslationX();
        if (translation == 0) {
            return;
        }
        int fadeAlpha = (int) (255 * mFadeDegree * (1 - Math.abs(translation) / getMenuWidth()));
        mFadePaint.setAlpha(Math.max(0, fadeAlpha));
        if (translation > 0) {
            int edge = (int) (mContentFrame.getLeft() + translation);
            canvas.drawRect(0, 0, edge, getHeight(), mFadePaint);
            drawShadow(canvas, mShadowDrawable, edge - mShadowWidth);
        } else {
            int edge = (int) (mContentFrame.getRight() + translation);
            canvas.drawRect(edge, 0, getWidth(), getHeight(), mFadePaint);
            drawShadow(canvas, mMode == LEFT_RIGHT ? mSecondaryShadowDrawable : mShadowDrawable, edge);
        }
    }

    private void drawShadow(Canvas canvas, Drawable shadow, int left) {
        if (shadow != null) {
            shadow.setBounds(left, 0, left + mShadowWidth, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mIsDragging = false;
                // Beside an open menu the content only serves to close it.
                mIsDownOnOpenContent = isMenuShowing() && isOnContent(ev);
                mCanDrag = !isMenuShowing() && isDragAllowed(ev);
                return mIsDownOnOpenContent;
            case MotionEvent.ACTION_MOVE:
                return checkDragOpensMenu(ev);
        }
        return mIsDragging || mIsDownOnOpenContent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the gesture when no child took it but a swipe may still open a menu.
                return mCanDrag || mIsDownOnOpenContent;
            case MotionEvent.ACTION_MOVE:
                checkDragOpensMenu(ev);
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDownOnOpenContent) {
                    showContent(true);
                }
                break;
        }
        return mCanDrag || mIsDragging || mIsDownOnOpenContent;
    }

    /**
     * Opens the menu of the side a horizontal swipe comes from, once it passes the touch slop; a
     * vertical move first leaves the gesture to the content.
     */
    private boolean checkDragOpensMenu(MotionEvent ev) {
        if (mCanDrag && !mIsDragging) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            // Once past the slop the menu animates fully open; unlike in the library, the content
            // does not follow the finger and cannot be dragged shut.
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                int page = dx > 0 ? PAGE_LEFT : PAGE_RIGHT;
                mCanDrag = false;
                if (getMenuFrameForPage(page) != null) {
                    mIsDragging = true;
                    showPage(page, true);
                }
            } else if (Math.abs(dy) > mTouchSlop) {
                mCanDrag = false;
            }
        }
        return mIsDragging;
    }

    private boolean isOnContent(MotionEvent ev) {
        float translation = mContentFrame.getTranslationX();
        return ev.getX() >= mContentFrame.getLeft() + translation && ev.getX() < mContentFrame.getRight() + translation;
    }

    private boolean isDragAllowed(MotionEvent ev) {
        // Only TOUCHMODE_FULLSCREEN allows swiping, so the default 0 blocks it; in the library 0
        // is TOUCHMODE_MARGIN, which opens from the edge.
        return mTouchModeAbove == TOUCHMODE_FULLSCREEN && !isInIgnoredArea(ev);
    }

    private boolean isInIgnoredArea(MotionEvent ev) {
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        int[] location = new int[2];
        for (View view : mIgnoredViews) {
            view.getLocationOnScreen(location);
            if (view.isShown() && x >= location[0] && x < location[0] + view.getWidth()
                    && y >= location[1] && y < location[1] + view.getHeight()) {
                return true;
            }
        }
        return mIgnoredRect != null && mIgnoredRect.contains(x, y);
    }

    /**
     * Told when a menu has opened.
     */
    public interface OnOpenedListener {
        void onOpened();
    }

    /**
     * Told when a menu starts closing.
     */
    public interface OnCloseListener {
        void onClose();
    }
}
