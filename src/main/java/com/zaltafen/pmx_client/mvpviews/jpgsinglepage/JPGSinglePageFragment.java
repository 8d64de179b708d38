/*
 * Shows a single page image. It builds its presenter from the one Page in its arguments bundle, or
 * an error presenter when that page is missing. Once a bitmap has loaded, it asks the presenter
 * for the hotzone container unless one is already added. Double-tap handling is inherited from the
 * base fragment.
 */
package com.zaltafen.pmx_client.mvpviews.jpgsinglepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePageFragment;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepage.ErrorPagePresenter;

public class JPGSinglePageFragment extends JPGBasePageFragment implements JPGSinglePageView {

    private static final String BUNDLE_KEY_PAGE = "bundle_key_page";


    /**
     * The page goes into the arguments bundle as a Parcelable so the framework can restore it when
     * it recreates the fragment.
     */
    public static JPGSinglePageFragment instantiateWithArgs(Context context, Page page) {
        JPGSinglePageFragment fragment = (JPGSinglePageFragment) JPGSinglePageFragment.instantiate(
                context, JPGSinglePageFragment.class.getName());

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_KEY_PAGE, page);
        fragment.setArguments(args);

        return fragment;
    }


    // ===============================================================
    //  BasePageFragment overriden methods
    // ===============================================================


    @Override
    public BasePagePresenter createPresenter() {
        BasePagePresenter pagePresenter;

        // Both a missing bundle and a missing page fall back to ErrorPagePresenter, which keeps
        // the fragment usable without a page to show.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Page page = bundle.getParcelable(BUNDLE_KEY_PAGE);
            if (page != null) {
                pagePresenter = new JPGSinglePagePresenter(page);
            } else {
                pagePresenter = new ErrorPagePresenter();
            }
        } else {
            pagePresenter = new ErrorPagePresenter();
        }

        return pagePresenter;
    }


    // ===============================================================
    //  JPGSinglePageView interface  overriden methods
    // ===============================================================


    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        super.onBitmapLoaded(bitmap);
        // Runs after the bitmap is set so the hotzones match the loaded image; a page whose bitmap
        // loads again keeps its one container (a second one would take every tap twice).
        if (!isHotzonesContainerAdded())
            presenter.addHotzonesContainer(this);
    }

}
