/*
 * Concrete cover page that adds a network-loaded cover image behind the base cover texts. The
 * factory builds the fragment by class name and attaches the promotion and cover arguments. Its
 * initViews then sets up the texts and tap target through super, and loads the image.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

public class PromotionViewPagerCoverAsBackgroundItemFragment extends BasePromotionViewPagerCoverAsBackgroundItemFragment {

    /**
     * Methods
     */

    public static PromotionViewPagerCoverAsBackgroundItemFragment instantiateWithPromotionElement(Context context, PromotionElement promotionElement) {
        final PromotionViewPagerCoverAsBackgroundItemFragment fragment = (PromotionViewPagerCoverAsBackgroundItemFragment)
                instantiate(context, PromotionViewPagerCoverAsBackgroundItemFragment.class.getName());
        // The bundle holds the base promotion keys and the cover keys, which onCreate reads back
        // through the inherited initArguments chain.
        final Bundle bundle = getBundleWithCoverArguments(promotionElement);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Utils
     */

    @Override
    protected void initViews(View view) {
        // Super sets the texts and the tap listener, then the image is added.
        super.initViews(view);
        setUpImage(view);
    }

    private void setUpImage(View view) {
        final NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.promotion_view_pager_cover_as_background_item_image);
        // The default drawable is set before the URL, so NetworkImageView shows it while loading
        // and when mImageUrl is null, as happens when the cover keys were left out.
        imageView.setDefaultImageResId(R.drawable.cover_default);
        imageView.setImageUrl(mImageUrl, PMXApplication.getImageLoader());
    }

    @Override
    public int getLayoutResId() {
        return R.layout.promotion_view_pager_cover_as_background_item_layout;
    }
}
