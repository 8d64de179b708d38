/*
 * Fills a horizontal LinearLayout with one single-line, upper-case, end-ellipsized TextView per
 * string, with a half-transparent divider view between neighbours. Each call replaces the previous
 * children, and each text is capped at an equal share of the screen width left after the dividers.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

import java.util.ArrayList;
import java.util.List;

public class TextsInARowLayout extends LinearLayout {

    /**
     * Kept to create the child TextViews and divider views.
     */
    private final Context mContext;

    public TextsInARowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Wraps a single string in a list so one text goes through the same layout path.
     */
    public void setTextInARow(String text) {
        List<String> texts = new ArrayList<>();
        texts.add(text);

        setTextsInARow(texts);
    }

    public void setTextsInARow(List<String> texts) {
        final Resources res = getResources();
        int textPadding = (int) res.getDimension(R.dimen.filter_title_text_padding);
        int filterDividerWidth = (int) res.getDimension(R.dimen.filter_title_divider_width);
        int filterDividerHeight = (int) res.getDimension(R.dimen.filter_title_divider_height);
        int numberOfTexts = texts.size();
        // One divider sits between each pair of texts, so n texts need n - 1 dividers.
        int dividersTotalWidth = filterDividerWidth* (numberOfTexts -1);
        // Uses the full display width minus this layout's padding, not the width the layout is
        // measured at.
        int layoutWidth = res.getDisplayMetrics().widthPixels - getPaddingLeft() -
                getPaddingRight();
        // Example: width 1080 with no padding, 3 texts and 2 px dividers gives (1080 - 4) / 3 =
        // 358 px each; an empty list makes this integer division throw ArithmeticException.
        int maxWidthForTexts = (layoutWidth - dividersTotalWidth) / numberOfTexts;

        // Clears the old texts and dividers so repeated calls don't append to them.
        removeAllViews();

        for (int i = 0; i < numberOfTexts; ++i) {
            String text = texts.get(i);
            TextView filterTitleTextView = new TextView(mContext);
            LinearLayout.LayoutParams txtLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            filterTitleTextView.setText(text);
            filterTitleTextView.setPadding(textPadding, 0, textPadding, 0);
            filterTitleTextView.setSingleLine(true);
            filterTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
            filterTitleTextView.setAllCaps(true);
            // Text longer than its share is cut off with an ellipsis at the end.
            filterTitleTextView.setMaxWidth(maxWidthForTexts);
            filterTitleTextView.setTextAppearance(mContext, R.style.Roboto_Normal_SingleLine);
            filterTitleTextView.setTextColor(res.getColor(R.color.kiosk_filter_title_text));

            addView(filterTitleTextView, txtLayoutParams);

            // No divider follows the last text.
            if (i != numberOfTexts - 1) {
                View filterTitleDivider = new View(mContext);
                filterTitleDivider.setBackgroundColor((res
                        .getColor(R.color.kiosk_filter_title_text)));
                filterTitleDivider.setAlpha(0.5f);
                LinearLayout.LayoutParams layoutParams = new LayoutParams(filterDividerWidth,
                        filterDividerHeight);
                // Centres the divider vertically in the row.
                layoutParams.gravity = Gravity.CENTER;
                addView(filterTitleDivider, layoutParams);
            }
        }
    }
}
