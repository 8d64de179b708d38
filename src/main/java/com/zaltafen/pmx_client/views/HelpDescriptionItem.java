/*
 * Compound view that inflates a fixed layout into itself and shows a description text with one
 * icon on the left or right side, chosen by XML attributes. The attributes are read before
 * inflation; the chosen side gets the icon and the other icon view is hidden.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

public class HelpDescriptionItem extends RelativeLayout {

    /**
     * Values of the icon position attribute; any other value leaves both icon views showing with
     * no icon set.
     */
    public static final int RIGHT = 0;
    public static final int LEFT = 1;

    private String mIconString;
    private String mDescriptionText;
    private int mIconPosition;

    private TextView mTextView;
    private IconView mLeftIcon;
    private IconView mRightIcon;

    public HelpDescriptionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttributeSet(context, attrs);
        initViews(context);
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        // Attributes are read by their position in the styleable array; the icon position falls
        // back to RIGHT when it is missing.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HelpDescriptionItem, 0, 0);
        try{
            mIconString = typedArray.getString(0);
            mIconPosition = typedArray.getInt(2, RIGHT);
            mDescriptionText = typedArray.getString(1);
        }finally {
            // Recycled in finally so the array is released even if a read throws.
            typedArray.recycle();
        }
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Passing this as the root attaches the layout to this view and returns this view, so the
        // lookups search its new children.
        View layout = layoutInflater.inflate(R.layout.help_description_item_layout, this);
        if(layout != null) {
            mTextView = (TextView) layout.findViewById(R.id.help_description_text);
            mLeftIcon = (IconView) layout.findViewById(R.id.left_icon);
            mRightIcon = (IconView) layout.findViewById(R.id.right_icon);
        }
        initTextView();
        initIcon();
    }

    private void initTextView() {
        mTextView.setText(mDescriptionText);
    }

    /**
     * Changes only the displayed text; getDescriptionText keeps returning the XML attribute value.
     */
    public void setDescriptionText(int resId){
        mTextView.setText(resId);
    }

    private void initIcon() {
        switch(mIconPosition) {
            case RIGHT:
                setRightIcon();
                break;
            case LEFT:
                setLeftIcon();
                break;
            default:
                break;
        }
    }

    private void setLeftIcon() {
        mLeftIcon.setIcon(mIconString);
        mRightIcon.setVisibility(GONE);
    }

    private void setRightIcon() {
        mRightIcon.setIcon(mIconString);
        mLeftIcon.setVisibility(GONE);
    }

    public String getDescriptionText() {
        return mDescriptionText;
    }
}
