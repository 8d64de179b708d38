/*
 * Banner page of the promotion pager. When the fragment is created, it stores a banner URL picked
 * for the device's screen and orientation, plus a display mode. On view creation it loads the
 * banner into a network image view, sized to the screen width. Base arguments and views are set up
 * first through super, then the banner-specific parts.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.Utils;

public class PromotionViewPagerBannerItemFragment extends BasePromotionViewPagerItemFragment {

    /**
     * Constants
     */

    private static final String LOG_TAG = PromotionViewPagerBannerItemFragment.class.getSimpleName();

    /**
     * The banner keys are written in addBannerArguments and read back in initArguments.
     */
    private static final String BUNDLE_KEY_BANNER_URL = "bundle_key_banner_url";

    private static final String BUNDLE_KEY_DISPLAY_MODE = "bundle_key_display_mode";

    /**
     * Fields
     */

    private String mBannerUrl;

    private DisplayMode mDisplayMode;

    /**
     * Methods
     */

    public static PromotionViewPagerBannerItemFragment instantiateWithPromotionElement(Context context, PromotionElement promotionElement) {
        final PromotionViewPagerBannerItemFragment fragment = (PromotionViewPagerBannerItemFragment)
                instantiate(context, PromotionViewPagerBannerItemFragment.class.getName());
        // Base keys are written first and banner keys added to the same bundle before
        // setArguments, so initArguments finds both.
        final Bundle bundle = getBundle(promotionElement);
        addBannerArguments(promotionElement, bundle);
        fragment.setArguments(bundle);
        return fragment;
    }

    private static void addBannerArguments(PromotionElement promotionElement, Bundle bundle) {
        handleAddBannerUrl(promotionElement, bundle);
        bundle.putString(BUNDLE_KEY_DISPLAY_MODE, promotionElement.getDisplayMode().name());
    }

    private static void handleAddBannerUrl(PromotionElement promotionElement, Bundle bundle) {
        // The URL is picked once, when arguments are built. Phones get the phone URL; other
        // screens get the portrait or landscape URL for the orientation at that moment.
        // initArguments does not check again.
        if (Utils.isPhoneScreen()) {
            bundle.putString(BUNDLE_KEY_BANNER_URL, promotionElement.mBannerPhoneUrl);
        } else {
            if (Utils.isDeviceInPortrait()) {
                bundle.putString(BUNDLE_KEY_BANNER_URL, promotionElement.mBannerPortraitUrl);
            } else {
                bundle.putString(BUNDLE_KEY_BANNER_URL, promotionElement.mBannerLandscapeUrl);
            }
        }
    }

    @Override
    protected void initArguments(Bundle bundle) {
        super.initArguments(bundle);
        mBannerUrl = bundle.getString(BUNDLE_KEY_BANNER_URL);
        // A missing mode falls back to NOT_AVAILABLE, which initImage handles like every other
        // non-FIT mode.
        final String displayModeName = bundle.getString(BUNDLE_KEY_DISPLAY_MODE, DisplayMode.NOT_AVAILABLE.name());
        mDisplayMode = DisplayMode.valueOf(displayModeName);
    }

    /**
     * Implemented methods
     */

    @Override
    protected void initViews(View view) {
        // Super runs first, so the background colour and overlay are in place before the image is
        // set.
        super.initViews(view);
        tryInitImage(view);
    }

    /**
     * Utils
     */

    private void tryInitImage(View view) {
        // Any failure, such as a missing view or a bad URL, is only logged, and the page still
        // appears with its background colour.
        try {
            initImage(view);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryInitImage ::", e);
        }
    }

    private void initImage(View view) throws Exception {
        final NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.promotion_view_pager_banner_item_image);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Asks for the full screen width in pixels. For example, a screen 1080 pixels wide asks
        // ImageUtils for a URL sized to 1080.
        final int imageWidth = metrics.widthPixels;
        final String sizedImageUrl = ImageUtils.getSizedImageUrlByWidth(mBannerUrl, imageWidth);

        imageView.setImageUrl(sizedImageUrl, PMXApplication.getImageLoader());
        // FIT scales the whole banner to fit inside the view. Every other mode, NOT_AVAILABLE
        // included, crops it to fill.
        imageView.setScaleType(mDisplayMode == DisplayMode.FIT ? ImageView.ScaleType.FIT_CENTER :
                ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.promotion_view_pager_banner_item_layout;
    }
}
