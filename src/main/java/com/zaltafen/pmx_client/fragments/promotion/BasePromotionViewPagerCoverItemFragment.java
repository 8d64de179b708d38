/*
 * Adds the source cover's edition id, image URL, title and description to the base promotion
 * arguments, and reads them back into protected fields for subclasses. Creation goes through
 * getBundleWithCoverArguments. The base class's onCreate then calls the overridden initArguments,
 * which fills the base fields first and the cover fields after.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.os.Bundle;
import android.util.Log;

import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

public abstract class BasePromotionViewPagerCoverItemFragment extends BasePromotionViewPagerItemFragment {

    /**
     * Constants
     */

    private static final String LOG_TAG = BasePromotionViewPagerCoverItemFragment.class.getSimpleName();

    /**
     * The four cover keys are written in addCoverArguments and read in initArguments. Both places
     * must use the same names.
     */
    private static final String BUNDLE_KEY_EDITION_ID = "bundle_key_edition_id";

    private static final String BUNDLE_KEY_IMAGE_URL = "bundle_key_image_url";

    private static final String BUNDLE_KEY_TITLE = "bundle_key_title";

    private static final String BUNDLE_KEY_DESCRIPTION = "bundle_key_description";

    /**
     * Fields
     */

    protected long mEditionId;

    protected String mImageUrl;

    protected String mTitle;

    protected String mDesctiption;

    /**
     * Methods
     */

    protected static Bundle getBundleWithCoverArguments(PromotionElement promotionElement) {
        final Bundle bundle = getBundle(promotionElement);
        // Cover keys go into the bundle that already holds the base keys, so a single setArguments
        // carries both sets.
        tryAddCoverArguments(promotionElement, bundle);
        return bundle;
    }

    private static void tryAddCoverArguments(PromotionElement promotionElement, Bundle bundle) {
        try {
            addCoverArguments(promotionElement, bundle);
        } catch (Exception e) {
            // Any failure reading the cover, including a null cover, is only logged. The bundle
            // then has no cover keys, so initArguments reads edition id 0 and null strings.
            Log.e(LOG_TAG, ":: tryAddCoverArguments ::", e);
        }
    }

    private static void addCoverArguments(PromotionElement promotionElement, Bundle bundle) throws Exception {
        final Cover cover = promotionElement.getSourceCover();
        bundle.putLong(BUNDLE_KEY_EDITION_ID, cover.mEditionId);
        bundle.putString(BUNDLE_KEY_IMAGE_URL, cover.mImageUrl);
        bundle.putString(BUNDLE_KEY_TITLE, cover.mTitle);
        bundle.putString(BUNDLE_KEY_DESCRIPTION, cover.mDescription);
    }

    @Override
    protected void initArguments(Bundle bundle) {
        super.initArguments(bundle);
        // getLong falls back to 0 when the key is absent, while the base destination edition id
        // falls back to -1.
        mEditionId = bundle.getLong(BUNDLE_KEY_EDITION_ID);
        mImageUrl = bundle.getString(BUNDLE_KEY_IMAGE_URL);
        mTitle = bundle.getString(BUNDLE_KEY_TITLE);
        mDesctiption = bundle.getString(BUNDLE_KEY_DESCRIPTION);
    }
}
