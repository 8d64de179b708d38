/*
 * Compound view that lays out a single-line text between a left and a right icon and can draw
 * divider lines along its top and bottom edges. XML attributes supply the texts, colors, one
 * shared size for text and icons, centering and divider flags. They are read after the divider
 * paint is created and before the child views are set up, which use those values. Icon visibility
 * is tracked in flags that the setters and show/hide methods keep in step with the views, and the
 * icons can be rotated directly or by animation.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;

public class IconButton extends RelativeLayout {

    private IconView mLeftIcon;
    private IconView mRightIcon;
    private TextView mTextView;
    /**
     * Divider paint whose width is 1 dp rounded up, so density 1.5 gives ceil(1.5) = 2 px.
     */
    private Paint mPaint;
    private String mLeftIconString;
    private String mRightIconString;
    /**
     * Set from the attributes to whether the icon string is non-empty, and returned by the
     * is...Visible getters.
     */
    private boolean mIsLeftIconVisible;
    private boolean mIsRightIconVisible;
    private boolean mCenterText;
    private boolean mShowTopDivider;
    private boolean mShowBottomDivider;
    private String mButtonText;
    /**
     * Text size in pixels, shared by the label and both icons.
     */
    private float mSize;
    private int mTextColor;
    private int mIconColor;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        handleAttributeSet(context, attrs);
        initViews(context);
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth((float)Math.ceil(1 * PMXApplication.getDisplayMetrics().density));
        mPaint.setColor(getResources().getColor(R.color.kiosk_grid_background));
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0);
        try{
            mLeftIconString = typedArray.getString(3);
            // TextUtils.isEmpty treats both null, when the attribute is missing, and an empty
            // string as no icon.
            mIsLeftIconVisible = !TextUtils.isEmpty(mLeftIconString);
            mRightIconString = typedArray.getString(4);
            mIsRightIconVisible = !TextUtils.isEmpty(mRightIconString);
            mButtonText = typedArray.getString(6);
            // The integer default is taken as sp and converted to pixels, and the result is later
            // passed to setTextSize as pixels.
            mSize = typedArray.getDimension(5, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    getResources().getInteger(R.integer.default_icon_button_size), getResources().getDisplayMetrics()));
            // Text and icon colors both fall back to the light text color.
            mTextColor = typedArray.getColor(7, getResources().getColor(R.color.text_color_light));
            mIconColor = typedArray.getColor(2, getResources().getColor(R.color.text_color_light));
            mCenterText = typedArray.getBoolean(1, false);
            mShowTopDivider = typedArray.getBoolean(8, false);
            mShowBottomDivider = typedArray.getBoolean(0, false);
        }finally {
            typedArray.recycle();
        }
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with this as the root, so the returned view is this layout and the child
        // lookups search it.
        View layout = layoutInflater.inflate(R.layout.icon_button_layout, this);
        if(layout != null) {
            mTextView = (TextView) layout.findViewById(R.id.button_text);
            mLeftIcon = (IconView) layout.findViewById(R.id.left_icon);
            mRightIcon = (IconView) layout.findViewById(R.id.right_icon);
        }
        // The text view is set up first, then the icons, each with the size and colors read from
        // the attributes.
        initTextView();
        initLeftIcon();
        initRightIcon();
    }

    private void initLeftIcon() {
        initView(mLeftIcon, mLeftIconString, mIconColor, mSize);
        if(!mIsLeftIconVisible) {
            mLeftIcon.setVisibility(View.INVISIBLE);
            // An INVISIBLE view still takes layout space, so the hidden left slot is measured with
            // the right icon's text and takes as much room as that icon.
            mLeftIcon.setText(mRightIconString);
        }
    }

    private void initRightIcon() {
        initView(mRightIcon, mRightIconString, mIconColor, mSize);
        if(!mIsRightIconVisible) {
            mRightIcon.setVisibility(View.INVISIBLE);
            // Same as on the left: the hidden right slot is measured with the left icon's text.
            mRightIcon.setText(mLeftIconString);
        }
    }

    private void initTextView() {
        initView(mTextView, mButtonText, mTextColor, mSize);
        // Centered horizontally only when the center attribute is true; long text is cut to one
        // line with an ellipsis at the end.
        mTextView.setGravity(mCenterText ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setSingleLine();
        mTextView.setMaxLines(1);
    }

    private void initView(TextView view, String text, int color, float size) {
        view.setText(text);
        // COMPLEX_UNIT_PX because size is already in pixels; passing it as sp would scale it a
        // second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTextColor(color);
    }

    /**
     * The view is made VISIBLE whatever the string is, while the flag only reflects whether the
     * string is non-empty; mRightIconString keeps the XML value.
     */
    public void setRightIcon(String iconString) {
        mRightIcon.setIcon(iconString);
        mRightIcon.setVisibility(VISIBLE);
        mIsRightIconVisible = !TextUtils.isEmpty(iconString);
    }

    public void setLeftIcon(String iconString) {
        mLeftIcon.setIcon(iconString);
        mLeftIcon.setVisibility(VISIBLE);
        mIsLeftIconVisible = !TextUtils.isEmpty(iconString);
    }

    public void showLeftIcon() {
        mIsLeftIconVisible = true;
        mLeftIcon.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the icon slot keeps its space in the layout.
     */
    public void hideLeftIcon() {
        mIsLeftIconVisible = false;
        mLeftIcon.setVisibility(INVISIBLE);
    }

    public void showRightIcon() {
        mIsRightIconVisible = true;
        mRightIcon.setVisibility(VISIBLE);
    }

    public void hideRightIcon() {
        mIsRightIconVisible = false;
        mRightIcon.setVisibility(INVISIBLE);
    }

    public void setText(String buttonText) {
        mButtonText = buttonText;
        mTextView.setText(mButtonText);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTopDivider(canvas);
        drawBottomDivider(canvas);
    }

    private void drawBottomDivider(Canvas canvas) {
        if(mShowBottomDivider) {
            // Drawn along y = getHeight(), the bottom edge; the stroke is centered on that line.
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mPaint);
        }
    }

    private void drawTopDivider(Canvas canvas) {
        if(mShowTopDivider) {
            canvas.drawLine(0, 0, getWidth(), 0, mPaint);
        }
    }

    /**
     * Requests a new layout pass after changing the flag that onDraw reads.
     */
    public void showTopDivider() {
        mShowTopDivider = true;
        requestLayout();
    }

    public boolean isLeftIconVisible() {
        return mIsLeftIconVisible;
    }

    public boolean isRightIconVisible() {
        return mIsRightIconVisible;
    }

    public String getLeftIconString() {
        return mLeftIconString;
    }

    public String getRightIconString() {
        return mRightIconString;
    }

    public String getButtonText() {
        return mButtonText;
    }

    /**
     * Animates to an absolute rotation in degrees over duration milliseconds, with an overshoot
     * interpolator that swings past the target before settling.
     */
    public void rotateRightIcon(int rotation, int duration) {
        mRightIcon.animate()
                .setDuration(duration)
                .rotation(rotation).setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.overshoot));
    }

    public void rotateLeftIcon(int rotation, int duration) {
        mLeftIcon.animate()
                .setDuration(duration)
                .rotation(rotation).setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.overshoot));
    }

    /**
     * Sets the rotation at once without animation, for example to put the icon in a starting
     * position before rotateLeftIcon.
     */
    public void setLeftIconRotation(int rotation) {
        mLeftIcon.setRotation(rotation);
    }

    public void setRightIconRotation(int rotation) {
        mRightIcon.setRotation(rotation);
    }

    public void hideTopDivider() {
        mShowTopDivider = false;
        requestLayout();
    }

    public void hideBottomDivider() {
        mShowBottomDivider = false;
        requestLayout();
    }
}
