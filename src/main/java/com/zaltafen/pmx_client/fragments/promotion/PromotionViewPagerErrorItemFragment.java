/*
 * Shows a fixed error page in the promotion pager. It inflates one static layout and holds no
 * arguments or state of its own.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;

/**
 * The fragment which represents error message in view Pager.
 */
public class PromotionViewPagerErrorItemFragment extends BaseFragment {

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                              Instantiation methods and constructors
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * This is default constructor that will instantiate empty fragment.
     */
    public static PromotionViewPagerErrorItemFragment instantiateDefault(Context context) {
        // The fragment is created by class name through BaseFragment.instantiate and cast back. No
        // arguments are set, so there is nothing to restore after recreation.
        return (PromotionViewPagerErrorItemFragment) BaseFragment.instantiate(context,
                PromotionViewPagerErrorItemFragment.class.getName());
    }

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                                         UI methods
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would give the view two parents.
        return inflater.inflate(R.layout.promotion_view_pager_error_item_layout, container, false);
    }
}
