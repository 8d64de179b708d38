/*
 * Full-screen zoomable view of one image file path. The path is set only through the static
 * instantiate method. Without a path the fragment toasts an error and finishes its activity;
 * otherwise it hands the path to BitmapLoader for the PhotoView.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import uk.co.senab.photoview.PhotoView;

public class ImageFragment extends BaseFragment {

    public static final String BUNDLE_KEY_IMAGE_PATH =
            "image_path";

    private String mImagePath;

    /**
     * Keeps the path in a field rather than the arguments, and retains the instance so the field
     * survives configuration changes.
     */
    public static ImageFragment instantiate(Context context, String className, Bundle args){
        ImageFragment fragment = (ImageFragment) instantiate(context, className);
        fragment.setRetainInstance(true);
        if(args != null) {
            fragment.mImagePath = args.getString(BUNDLE_KEY_IMAGE_PATH);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.image_fragment, container, false);
        handleInitImageView(rootView);
        return rootView;
    }

    private void handleInitImageView(View rootView) {
        if(mImagePath == null) {
            handleError();
        } else {
            initImageView(rootView);
        }
    }

    private void handleError() {
        // Skipped when detached, since getActivity would then return null.
        if(isAdded()) {
            FragmentActivity activity = getActivity();
            toastShort(R.string.toast_error_image_widget);
            activity.finish();
        }
    }

    private void initImageView(View rootView) {
        PhotoView imageView = (PhotoView) rootView.findViewById(R.id.image_fragment_image_view);
        // Loading is left to BitmapLoader, which is given the PhotoView directly.
        BitmapLoader.loadDecryptedBitmapWithAnimation(mImagePath, imageView, null);
    }
}
