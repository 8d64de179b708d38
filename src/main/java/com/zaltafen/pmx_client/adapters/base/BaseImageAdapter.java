/*
 * Gives subclasses the context and the application's image loader, and lets them rebind rows
 * without reloading images. updateViewsExceptImages clears a flag, notifies, then posts a runnable
 * to the adapter view that sets the flag back; subclasses read it through shouldUpdateImage while
 * binding.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.zaltafen.pmx_client.PMXApplication;

public abstract class BaseImageAdapter extends BaseAdapter {

    protected Context mContext;
    protected ImageLoader mImageLoader;
    private AdapterView mAdpterView;
    /**
     * Starts true and is false only between updateViewsExceptImages and the run of the runnable it
     * posts.
     */
    private boolean mShouldUpdateImage = true;

    protected BaseImageAdapter(AdapterView adapterView) {
        mAdpterView = adapterView;
        mContext = adapterView.getContext();
        mImageLoader = PMXApplication.getImageLoader();
    }

    public void updateViewsExceptImages() {
        mShouldUpdateImage = false;
        notifyDataSetChanged();
        allowImageUpdateWhenAdapterHasFinished();
    }

    private void allowImageUpdateWhenAdapterHasFinished() {
        mAdpterView.post(new Runnable() {
            @Override
            public void run() {
                mShouldUpdateImage = true;
            }
        });
    }

    protected boolean shouldUpdateImage() {
        return mShouldUpdateImage;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }
}
