/*
 * Feeds a fragment pager with one ImageFragment per image widget. The position indexes
 * mImageWidgets, and each fragment receives the widget's file path under "image_path" in its
 * arguments. The widget list is kept by reference, so getCount follows its current size.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.fragments.ImageFragment;
import com.zaltafen.pmx_client.models.edition.Widget;

import java.util.List;

public class ImageWidgetFragmentPagerAdapter extends FixedFragmentStatePagerAdapter {
    private static final String LOG_TAG = ImageWidgetFragmentPagerAdapter.class.getSimpleName();

    private Context mContext;
    private List<Widget> mImageWidgets;

    public ImageWidgetFragmentPagerAdapter(FragmentManager fm, Context context, List<Widget> imageWidgets) {
        super(fm);
        mContext = context;
        mImageWidgets = imageWidgets;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle imageBundle = createImageBundle(mImageWidgets.get(position));
        return ImageFragment.instantiate(mContext, ImageFragment.class.getName(), imageBundle);
    }

    /**
     * If reading the file path throws, the error is logged and null is returned, so getItem passes
     * null arguments to ImageFragment.instantiate.
     */
    private Bundle createImageBundle(Widget imageWidget) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("image_path", imageWidget.getFilePath());
            return bundle;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: createImageBundle ::" + e, e);
        }
        return null;
    }

    @Override
    public int getCount() {
        return mImageWidgets.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

}
