/*
 * Builds one promotion pager page that shows a cover image over a blurred copy of the same cover,
 * with title, publish date and description text. A factory packs the element's cover data and a
 * formatted publish date into the fragment arguments; initArguments reads them back and initViews
 * fills the texts first, then the images. The background comes from a blurred file on disk when
 * one exists for the cover URL; otherwise the cover is loaded from the network, blurred
 * asynchronously once shown, saved to disk and cross-faded in. onDestroy drops both image
 * drawables and the drawing cache that the blur step builds.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.Blur;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.InvalidObjectException;

/**
 * The fragment which represents item in view Pager.
 * It shows a cover with a blurred copy of the cover image as background.
 */
public class PromotionViewPagerCoverBlurredItemFragment extends BasePromotionViewPagerCoverItemFragment {

    private final static String LOG_TAG = PromotionViewPagerCoverBlurredItemFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_PUBLISH_DATE = "bundle_key_publish_date";

    /**
     * Formatted publish date read from the arguments; it is null when the date could not be added,
     * which hides its text view.
     */
    private String mPublishDate;

    private TextView mCoverTitleView;
    private TextView mPublishDateView;
    private TextView mDescriptionView;

    private NetworkImageView mCoverImage;
    private NetworkImageView mBackgroundImage;

    /**
     * Display density scale used to turn dp margins into pixels. For example, with a density of
     * 2.0, a 50 dp margin becomes 100 px.
     */
    private double mDensity;

    {
        mDensity = PMXApplication.getDisplayMetrics().density;
    }

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                              Instantiation methods and constructors
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * This is default constructor that will instantiate empty fragment.
     */
    public static PromotionViewPagerCoverBlurredItemFragment instantiateDefault(Context context) {
        return (PromotionViewPagerCoverBlurredItemFragment) instantiate(context,
                PromotionViewPagerCoverBlurredItemFragment.class.getName());
    }

    /**
     * This constructor will instantiate fragment and will extract all necessary data we need
     * from {@link com.zaltafen.pmx_client.models.promotion.PromotionElement}. Because this fragment
     * represents only one element.
     *
     * @param promotionElement which is used to extract needed arguments.
     * @return instantiated fragment.
     */
    public static PromotionViewPagerCoverBlurredItemFragment instantiateWithPromotionElement(
            Context context, PromotionElement promotionElement) {
        // We must pass all data into fragment as arguments, because
        // otherwise we will not be able to restore data to fragment
        // if it was closed by the system to free memory.

        PromotionViewPagerCoverBlurredItemFragment fragment = instantiateDefault(context);
        // The base class fills in the shared cover fields first; the publish date is then added to
        // the same bundle, so one bundle carries everything that initArguments later reads.
        Bundle arguments = getBundleWithCoverArguments(promotionElement);
        // A failure here is only logged, so the fragment is still created with no publish date in
        // its arguments.
        tryAddPublishDateToArguments(promotionElement, arguments);
        fragment.setArguments(arguments);
        return fragment;
    }

    private static void tryAddPublishDateToArguments(
            PromotionElement promotionElement, Bundle arguments) {

        // Any exception is swallowed, not just the declared ones, so a missing cover or a
        // malformed element never stops the page from being built.
        try {
            addPublishDateToArguments(promotionElement, arguments);

        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddPublishDateToArguments ::", e);
        }
    }

    private static void addPublishDateToArguments(
            PromotionElement promotionElement, Bundle arguments)
            throws CoverNotFoundException, InvalidObjectException {

        // The date comes from the element's source cover; getSourceCover may throw
        // CoverNotFoundException, in which case the key is never written.
        arguments.putString(BUNDLE_KEY_PUBLISH_DATE,
                Utils.formatDate(promotionElement.getSourceCover().mPublishedAt));
    }

    @Override
    protected void initArguments(Bundle arguments) {
        // The superclass must run first so that the shared fields such as mImageUrl, mTitle and
        // mDesctiption are set before this subclass reads its own key.
        super.initArguments(arguments);
        mPublishDate = arguments.getString(BUNDLE_KEY_PUBLISH_DATE);
    }

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                                  Implementation of UI methods
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected void initViews(View parentView) {
        super.initViews(parentView);
        setUpTexts(parentView);
        // Images are set up after the texts, although neither step reads the other's views.
        setUpImages(parentView);
    }

    private void setUpTexts(View parentView) {
        mCoverTitleView = (TextView) parentView.
                findViewById(R.id.promotion_view_pager_cover_item_title);
        mPublishDateView = (TextView) parentView.
                findViewById(R.id.promotion_view_pager_cover_item_publish_date);
        mDescriptionView = (TextView) parentView.
                findViewById(R.id.promotion_view_pager_cover_item_description);

        handleSetText(mCoverTitleView, mTitle);
        // A null or empty date makes handleSetText hide the view instead of showing blank text.
        handleSetText(mPublishDateView, mPublishDate);
        handleSetText(mDescriptionView, mDesctiption);

        // This must run after the handleSetText calls, because on phones it forces the date and
        // description to GONE no matter what text they were given.
        handleTextsForPhoneScreens();
    }

    private void handleSetText(TextView textContainer, String text) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one collapses the view
        // with GONE rather than leaving blank space.
        if (TextUtils.isEmpty(text)) {
            textContainer.setVisibility(View.GONE);
        } else {
            // The text is parsed as HTML, so markup in titles and descriptions is rendered rather
            // than shown as literal tags.
            textContainer.setText(Html.fromHtml(text));
        }
    }

    private void handleTextsForPhoneScreens() {
        if (Utils.isPhoneScreen()) {
            mPublishDateView.setVisibility(View.GONE);
            mDescriptionView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCoverTitleView.getLayoutParams();
            // Margins are given in dp and scaled to pixels by mDensity. For example, with a
            // density of 3.0, the bottom margin is (int) 150.0 = 150 px and each side margin is 60
            // px.
            params.bottomMargin = (int) (50.0 * mDensity);
            params.leftMargin = (int) (mDensity * 20.0);
            params.rightMargin = (int) (20.0 * mDensity);
            // A subject id of 0 clears any LEFT_OF anchor from the layout XML, so the title can
            // instead be pinned to the parent's bottom-left corner by the next two rules.
            params.addRule(RelativeLayout.LEFT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mCoverTitleView.setGravity(Gravity.LEFT);
        }
    }


    private void setUpImages(View parentView) {
        setUpCoverImage(parentView);
        setUpBackgroundImage(parentView);
    }

    private void setUpCoverImage(View parentView) {
        mCoverImage = (NetworkImageView) parentView
                .findViewById(R.id.promotion_view_pager_cover_blurred_item_image);
        setUpImage(mCoverImage);
    }

    private void setUpImage(NetworkImageView image) {
        // The default image is shown until the network load finishes, and also if no image URL was
        // given.
        image.setDefaultImageResId(R.drawable.cover_default);
        image.setImageUrl(mImageUrl, PMXApplication.getImageLoader());
    }

    private void setUpBackgroundImage(View parentView) {
        mBackgroundImage = (NetworkImageView) parentView
                .findViewById(R.id.promotion_view_pager_cover_blurred_item_background_image);

        // The cached blur file is located by a path derived from the cover URL, so every page that
        // shows the same cover shares one blurred file.
        String pathToBlurredCoverBackground = getPathToBlurredCoverBackground();

        if (FileHelper.isFile(pathToBlurredCoverBackground)) {

            // A cached blur skips both the network load and the blur work; no completion listener
            // is passed.
            BitmapLoader.loadBitmapWithAnimation(
                    pathToBlurredCoverBackground,
                    mBackgroundImage, null);

        } else {
            setUpImage(mBackgroundImage);
            // The listener is attached after setImageUrl has been called, so it relies on the load
            // finishing asynchronously and firing later.
            blurImageWhenLoaded(mBackgroundImage);
        }
    }

    private String getPathToBlurredCoverBackground() {
        try {
            return FileHelper.getPathToBlurredCoverBackground(mImageUrl);

        } catch (FileNameExtractionException e) {
            // Instead of throwing, this returns a fixed placeholder path, which leaves the
            // FileHelper.isFile check in setUpBackgroundImage to pick the network branch.
            Log.w(LOG_TAG, ":: getPathToBlurredCoverBackground ::" + e.getMessage());
            return "no_blurred_cover_available";
        }
    }

    private void blurImageWhenLoaded(final NetworkImageView imageView) {
        imageView.setOnImageLoadedListener(new NetworkImageView.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                // The loaded bitmap argument is ignored; the blur source is read from the view's
                // drawing cache, which is what the view currently draws.
                handleSetBlurredImage(imageView);
            }
        });
    }

    private void handleSetBlurredImage(NetworkImageView imageView) {
        // buildDrawingCache captures the view's current rendering as a bitmap. That cache is freed
        // later in releaseImageView through destroyDrawingCache.
        imageView.buildDrawingCache();
        Bitmap bitmapFrom = imageView.getDrawingCache();

        // The value 10 is the blur strength argument. The result arrives asynchronously in the
        // listener, together with the original bitmap that is needed for the cross-fade.
        Blur.getBitmapBlurredWithMathAsync(
                bitmapFrom, 10, createBlurImageListener(imageView, bitmapFrom));
    }

    private AutomaticInvokerTaskListener<Bitmap> createBlurImageListener(
            final NetworkImageView imageView, final Bitmap bitmapFrom) {

        return new AutomaticInvokerTaskListener<Bitmap>() {
            @Override
            public void onTaskFinished(Bitmap bitmapTo) {
                // The blurred result is saved before it is displayed. The save is asynchronous and
                // skipped if the file already exists, so pages with the same cover do not rewrite
                // it.
                trySaveBlurredBitmapOnDisk(bitmapTo);
                setBitmapWithAnimation(bitmapFrom, bitmapTo, imageView);
            }
        };
    }

    private void trySaveBlurredBitmapOnDisk(Bitmap bitmapTo) {
        try {
            FileHelper.saveBitmapOnDiskIfNotExistAsync(
                    bitmapTo, FileHelper.getPathToBlurredCoverBackground(mImageUrl));

        } catch (FileNameExtractionException e) {
            // If no file name can be derived from the URL, the blurred bitmap is still shown but
            // not cached, so the blur runs again the next time this cover is shown.
            Log.e(LOG_TAG, ":: trySaveBlurredBitmapOnDisk ::", e);
        }
    }

    private void setBitmapWithAnimation(Bitmap from, Bitmap to, NetworkImageView imageView) {
        Drawable[] layers = new Drawable[2];
        layers[0] = new BitmapDrawable(mContext.getResources(), from);
        layers[1] = new BitmapDrawable(PMXApplication.getInstance().getResources(), to);

        // Layer 0 is the unblurred snapshot and layer 1 is the blur; startTransition(200) fades
        // from the first to the second over 200 ms.
        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(200);
    }

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                                      Overridden method, clear memory, etc
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Images are released after the superclass has finished its own teardown.
        clearMemory();
    }

    public void clearMemory() {
        releaseImageView(mCoverImage);
        releaseImageView(mBackgroundImage);
    }

    /**
     * The drawable is only let go, not recycled: a bitmap shown straight from the image loader
     * still belongs to its shared cache, which hands it to the next view of the same cover.
     */
    public void releaseImageView(ImageView imageView) {
        // Clearing the drawable removes this view's reference to the bitmap, so it can be freed
        // once nothing else holds it.
        imageView.setImageDrawable(null);
        imageView.destroyDrawingCache();
    }

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                              Implementation of base methods of BaseFragment
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // We don't need to save anything here, because all our data was saved, in
        // instantiateWithXXX methods. They all write data to arguments.
    }

    @Override
    public int getLayoutResId() {
        return R.layout.promotion_view_pager_cover_blurred_item_layout;
    }
}
