/*
 * Builds the common page view. It inflates the page layout and holds its placeholder image,
 * download progress, download button and no-internet hint. It exposes show, hide and animate calls
 * that the presenter drives by download state. A hotzones container is created on demand for a
 * single or double page, added on top, and kept in step with visibility hints, resume and pause.
 * Subclasses extend initViews to add their own content after the shared views are found.
 */
package com.zaltafen.pmx_client.mvpviews.basepage;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.mvpviews.hotzonescontainer.HotzonesContainerLayout;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

public abstract class BasePageFragment extends MvpPmxBaseFragment<BasePageView, BasePagePresenter<BasePageView>>
        implements BasePageView {
    /**
     * Cached because setUserVisibleHint can arrive before the hotzones container exists;
     * initHotzonesContainer copies it into each new container.
     */
    private boolean mIsVisibleToUser;
    /**
     * Root of the inflated layout; subclasses add their page views to it, and the hotzones
     * container is added to it too.
     */
    protected RelativeLayout mLayout;
    /**
     * Null until the presenter asks for a single or double page container; every use outside the
     * add methods checks for null.
     */
    private HotzonesContainerLayout mHotzonesContainer;
    private ImageView mPlaceholderImage;
    private View mDownloadProgressView;
    private View mDownloadPageButtonLayout;
    private TextView mDownloadPageHint;
    private TextView mNoInternetHint;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager attaches the returned view itself.
        // initViews runs before the return, so subclasses see mLayout already set.
        mLayout = (RelativeLayout) inflater.inflate(R.layout.page_fragment_item, container, false);
        initViews();
        return mLayout;
    }

    /**
     * Needs mLayout inflated first; the download hint is looked up inside the button layout, not
     * the root.
     */
    protected void initViews() {
        mNoInternetHint = (TextView) mLayout.findViewById(R.id.page_fragment_item_no_internet_hint);
        mDownloadPageButtonLayout = mLayout.findViewById(R.id.download_page_button_layout);
        mDownloadPageHint = (TextView) mDownloadPageButtonLayout.findViewById(R.id.download_page_button_layout_text_hint);
        mDownloadProgressView = mLayout.findViewById(R.id.page_fragment_item_download_progress_view);
        mPlaceholderImage = (ImageView) mLayout.findViewById(R.id.page_fragment_item_placeholder_image);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;

        // The container may not exist yet when the hint arrives early; the cached flag covers that
        // case.
        if (mHotzonesContainer != null) {
            mHotzonesContainer.setIsVisibleToUser(mIsVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeHotzoneContainerIfNeeded();
    }

    private void onResumeHotzoneContainerIfNeeded() {
        if (mHotzonesContainer != null) {
            mHotzonesContainer.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseHotzoneContainerIfNeeded();
        // Runs after the container's own onPause: video views are removed and their widgets show
        // play icons again.
        handleRemoveAllVideoViews();
    }

    private void onPauseHotzoneContainerIfNeeded() {
        if (mHotzonesContainer != null) {
            mHotzonesContainer.onPause();
        }
    }

    /**
     * Called when the page image fade-in ends; the download button and no-internet hint are left
     * unchanged.
     */
    protected void hidePlaceholderViews() {
        mPlaceholderImage.setVisibility(View.GONE);
        mDownloadProgressView.setVisibility(View.GONE);
    }

    @Override
    public void addSinglePageHotzonesContainer(long pageId, Dimension dimension) {
        // Each call creates and adds a new container; the presenter's
        // addHotzonesContainerIfAllowed checks isHotzonesContainerAdded before its
        // addHotzonesContainer.
        initHotzonesContainer(dimension);
        mHotzonesContainer.setSinglePageId(pageId);
        // Added after the views added in initViews, so it draws above them in the RelativeLayout.
        mLayout.addView(mHotzonesContainer);
    }

    private void initHotzonesContainer(Dimension dimension) {
        mHotzonesContainer = new HotzonesContainerLayout(mContext);
        // Copies the cached visibility, so a container made after the hint still knows whether its
        // page is shown.
        mHotzonesContainer.setIsVisibleToUser(mIsVisibleToUser);
        mHotzonesContainer.setPageDimension(dimension);
    }

    @Override
    public void addDoublePageHotzonesContainer(long leftPageId, long rightPageId, Dimension dimension) {
        initHotzonesContainer(dimension);
        mHotzonesContainer.setDoublePageIds(leftPageId, rightPageId);
        mLayout.addView(mHotzonesContainer);
    }

    @Override
    public void handleRemoveAllVideoViews() {
        if (mHotzonesContainer != null) {
            mHotzonesContainer.removeAllVideoViews();
            mHotzonesContainer.changePauseWidgetIconsToPlay();
        }
    }

    @Override
    public boolean isVisibleToUser() {
        return mIsVisibleToUser;
    }

    @Override
    public boolean isHotzonesContainerAdded() {
        return mHotzonesContainer != null;
    }

    @Override
    public void setPlaceHolderImage(String... pageImagePaths) {
        // No listener is given, so this placeholder load reports nothing back, unlike the page
        // image load in the JPG subclass.
        BitmapLoader.loadPageBitmap(mPlaceholderImage, null, null, pageImagePaths);
    }

    @Override
    public void showDownloadPageButtonLayout() {
        mDownloadPageButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDownloadPageButtonLayout() {
        mDownloadPageButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void showDownloadProgressView() {
        mDownloadProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDownloadProgressView() {
        mDownloadProgressView.setVisibility(View.GONE);
    }

    @Override
    public void animateProgressViewIn() {
        // Starts at zero scale and alpha but VISIBLE, so the view grows and fades in from nothing
        // over the default animation duration.
        mDownloadProgressView.setScaleX(0);
        mDownloadProgressView.setScaleY(0);
        mDownloadProgressView.setAlpha(0f);
        mDownloadProgressView.setVisibility(View.VISIBLE);

        mDownloadProgressView.animate()
                .scaleX(1)
                .scaleY(1)
                .alpha(1f);
    }

    @Override
    public void animateDownloadPageButtonLayoutOut() {
        // Visibility is not changed; the layout stays VISIBLE at zero scale and alpha.
        mDownloadPageButtonLayout.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f);
    }

    @Override
    public void setHintTextColor(int color) {
        mDownloadPageHint.setTextColor(color);
        mNoInternetHint.setTextColor(color);
    }

    @Override
    public void showNoInternetHint() {
        mNoInternetHint.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNoInternetHint() {
        mNoInternetHint.setVisibility(View.GONE);
    }

    @Override
    public boolean isWriteExternalStoragePermissionGranted() {
        // The presenter checks this before each download; when it is false, a denial toast is
        // shown instead.
        return PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void toastLong(int resId, Object... formatArgs) {
        // Widened to public to satisfy BasePageView, through which the presenter calls it; the
        // inherited version toasts only while the fragment is added.
        super.toastLong(resId, formatArgs);
    }
}
