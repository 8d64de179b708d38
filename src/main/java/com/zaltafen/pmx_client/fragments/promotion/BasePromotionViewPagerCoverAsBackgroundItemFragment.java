/*
 * Shows a cover promotion page as a title and description, where the title is bold and the tap
 * target is the texts container. It inflates the layout itself and sets up its own views, without
 * calling the base versions of either step.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.UiUtils;

public abstract class BasePromotionViewPagerCoverAsBackgroundItemFragment extends BasePromotionViewPagerCoverItemFragment {

    /**
     * Life cycle methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skips the parent's onCreateView, so no listener is put on the root view. Only the texts
        // container wired in initViews reacts to taps.
        final View view = inflater.inflate(getLayoutResId(), container, false);
        initViews(view);
        return view;
    }

    /**
     * Utils
     */

    @Override
    protected void initViews(View view) {
        // super.initViews is not called, so the base background colour and half-opacity overlay
        // are not added for this page type.
        setUpTexts(view);
        setUpViewEditionButton(view);
    }

    private void setUpTexts(View view) {
        final TextView titleTextView = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_title);
        final TextView descriptionTextView = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_description);

        titleTextView.setText(mTitle);
        UiUtils.setTextBold(titleTextView);
        descriptionTextView.setText(mDesctiption);
    }

    private void setUpViewEditionButton(View view) {
        view.findViewById(R.id.promotion_view_pager_cover_item_texts_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the promotion action runs here. This listener sends no analytics event and
                // no tracking request, unlike the root listener in the base class.
                handleOnClickPromotionView();
            }
        });
    }
}
