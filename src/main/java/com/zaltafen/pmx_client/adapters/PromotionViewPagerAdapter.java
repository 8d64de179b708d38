/*
 * Chooses a fragment for each promotion element by its type, for the circular pager base class,
 * which holds the element list. Banners get a banner fragment, and editions and categories share
 * the blurred cover fragment. Any other type gets a default error fragment, so an unknown type
 * still produces a page.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.adapters.base.BaseCircularViewPagerAdapter;
import com.zaltafen.pmx_client.fragments.promotion.PromotionViewPagerBannerItemFragment;
import com.zaltafen.pmx_client.fragments.promotion.PromotionViewPagerCoverBlurredItemFragment;
import com.zaltafen.pmx_client.fragments.promotion.PromotionViewPagerErrorItemFragment;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

public class PromotionViewPagerAdapter extends BaseCircularViewPagerAdapter<PromotionElement> {

    private Context mContext;

    public PromotionViewPagerAdapter(Context context, FragmentManager fm, List<PromotionElement> objects) {
        super(fm, objects);
        mContext = context;
    }

    @Override
    protected Fragment getFragmentForItem(PromotionElement item) {
        // EDITION falls through to CATEGORY, so both render with the same blurred cover fragment;
        // every type not listed lands in default.
        switch(item.getType())
        {
            case BANNER:
                return PromotionViewPagerBannerItemFragment.instantiateWithPromotionElement(mContext, item);
            case EDITION:
            case CATEGORY:
                return PromotionViewPagerCoverBlurredItemFragment.instantiateWithPromotionElement(mContext, item);
            default:
                return PromotionViewPagerErrorItemFragment.instantiateDefault(mContext);
        }
    }
}
