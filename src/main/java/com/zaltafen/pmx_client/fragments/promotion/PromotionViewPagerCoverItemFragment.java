package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * The fragment which represents item in view Pager.
 * It shows a cover image with its title and description.
 */
public class PromotionViewPagerCoverItemFragment extends BasePromotionViewPagerCoverItemFragment {

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                              Instantiation methods and constructors
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * This constructor will instantiate fragment and will extract all necessary data we need
     * from {@link com.zaltafen.pmx_client.models.promotion.PromotionElement}. Because this fragment
     * represents only one element.
     *
     * @param promotionElement which is used to extract needed arguments.
     * @return instantiated fragment.
     */
    public static PromotionViewPagerCoverItemFragment instantiateWithPromotionElement(
            Context context, PromotionElement promotionElement) {
        // We must pass all data into fragment as arguments, because
        // otherwise we will not be able to restore data to fragment
        // if it was closed by the system to free memory.

        PromotionViewPagerCoverItemFragment fragment = (PromotionViewPagerCoverItemFragment) instantiate(context,
                PromotionViewPagerCoverItemFragment.class.getName());
        // All cover data goes into the arguments, so the fragment can be rebuilt after the system
        // destroys it.
        fragment.setArguments(getBundleWithCoverArguments(promotionElement));
        return fragment;
    }

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                                  Implementation of UI methods
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void initViews(View parentView) {
        // The base class runs first because mTitle, mDesctiption and mImageUrl are read from the
        // fragment state here.
        super.initViews(parentView);
        setUpImage(parentView);
        setUpTexts(parentView);
    }

    private void setUpImage(View parentView) {
        // A local variable despite the m prefix; this class keeps no reference to the view, so
        // nothing frees its bitmap when the fragment is destroyed.
        NetworkImageView mCoverImage = (NetworkImageView) parentView
                .findViewById(R.id.promotion_view_pager_cover_item_image);

        // The default drawable is shown while the URL loads and when it fails.
        mCoverImage.setDefaultImageResId(R.drawable.cover_default);
        mCoverImage.setImageUrl(mImageUrl, PMXApplication.getImageLoader());
    }

    private void setUpTexts(View parentView) {
        TextView mCoverTitleView = (TextView) parentView
                .findViewById(R.id.promotion_view_pager_cover_item_title);
        TextView mDescriptionView = (TextView) parentView
                .findViewById(R.id.promotion_view_pager_cover_item_description);

        // Unlike the description, the title is set as plain text and is not parsed as HTML.
        mCoverTitleView.setText(mTitle);
        UiUtils.setTextBold(mCoverTitleView);
        // Empty or null descriptions become an empty string, so Html.fromHtml is never given null
        // and the view keeps its place in the layout.
        mDescriptionView.setText(TextUtils.isEmpty(mDesctiption) ? "" : Html.fromHtml(mDesctiption));
    }

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                              Implementation of base methods of BaseFragment
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public int getLayoutResId() {
        return R.layout.promotion_view_pager_cover_item_layout;
    }
}
