/*
 * Builds image URLs that carry size, aspect, quality, gravity and the source url as query
 * parameters, and captures or tints bitmaps. getSizedImageUrl does the work for the URLs: the
 * other URL methods only fill in defaults. It converts dp sizes to pixels with the display density
 * before appending them to the base URL from PreferencesHelper.getCdnUrl(). The screenshot methods
 * copy a view's drawing cache, and createColoredBitmap redraws a bitmap onto itself through a
 * lighting filter.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.ScreenViewIsNullException;

public class ImageUtils {

    public static final String URL = "url";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String QUALITY = "quality";
    public static final String ASPECT = "aspect";
    public static final String ASPECT_FIT = "fit";
    public static final String ASPECT_FILL = "fill";
    public static final String ASPECT_LIMIT = "limit";
    public static final String GRAVITY = "gravity";
    public static final String ASPECT_TOPIC = "topic";
    /**
     * Gravity value that makes appendGravity leave the gravity parameter out entirely.
     */
    public static final String GRAVITY_NONE = "gravity_none";

    public static String getSizedImageUrlByWidth(String imageUrl, int widthInDp) throws Exception {
        // Width-only request: a height of -1 becomes a negative pixel value and is skipped, the
        // aspect is limit and the quality is 100.
        return getSizedImageUrl(imageUrl, widthInDp, -1, ASPECT_LIMIT, 100, GRAVITY_NONE);
    }

    public static String getSizedImageUrlByWidth(String imageUrl, int widthInDp, int quality) throws Exception {
        return getSizedImageUrl(imageUrl, widthInDp, -1, ASPECT_LIMIT, quality, GRAVITY_NONE);
    }

    /**
     * Throws when url is null or empty. Parameters are appended in a fixed order: aspect, gravity
     * unless GRAVITY_NONE, height if positive, quality, url, then width if positive. Example: at
     * density 1.5, width 101 dp and height -1 give width 151 (151.5 truncated by the int cast) and
     * no height. A size that ends at zero pixels or below is omitted, so -1 requests one dimension
     * only.
     */
    public static String getSizedImageUrl(String url, int widthInDp, int heightInDp, String aspect, int quality, String gravity) throws Exception {
        if (TextUtils.isEmpty(url)) {
            throw new Exception("given url is null");
        }

        float density = PMXApplication.getDisplayMetrics().density;

        Uri.Builder imageUrl = Uri.parse(PreferencesHelper.getCdnUrl()).buildUpon()
                .appendQueryParameter(ASPECT, aspect);
        appendGravity(gravity, imageUrl);
        appendHeight((int) (heightInDp * density), imageUrl);
        imageUrl.appendQueryParameter(QUALITY, String.valueOf(quality))
                .appendQueryParameter(URL, url);
        appendWidth((int) (widthInDp * density), imageUrl);
        return imageUrl.build().toString();
    }

    private static void appendGravity(String gravity, Uri.Builder uriBuilder) {
        if (!TextUtils.equals(gravity, GRAVITY_NONE)) {
            uriBuilder.appendQueryParameter(GRAVITY, gravity);
        }
    }

    private static void appendWidth(int widthInPixels, Uri.Builder uriBuilder) {
        if (widthInPixels > 0) {
            uriBuilder.appendQueryParameter(WIDTH, String.valueOf(widthInPixels));
        }
    }

    private static void appendHeight(int heightInPixels, Uri.Builder uriBuilder) {
        if (heightInPixels > 0) {
            uriBuilder.appendQueryParameter(HEIGHT, String.valueOf(heightInPixels));
        }
    }

    public static String getSizedImageUrlByHeight(String photoUrl, int slidePhotoH) throws Exception {
        return getSizedImageUrlByHeight(photoUrl, slidePhotoH, 100);
    }

    public static String getSizedImageUrlByHeight(String photoUrl, int heightInDp, int quality) throws Exception {
        return getSizedImageUrl(photoUrl, -1, heightInDp, ASPECT_LIMIT, quality, GRAVITY_NONE);
    }

    /**
     * Width and height are in dp and both are converted with the density; the aspect is topic and
     * the caller's gravity is passed through.
     */
    public static String getImageUrlForTopic(String photoUrl, int width, int height, String gravity) throws Exception {
        return getSizedImageUrl(photoUrl, width, height, ASPECT_TOPIC, 100, gravity);
    }

    /**
     * Get screenshot from current activity.
     *
     * @param activity the activity
     * @return the screenshot in {@link Bitmap} format
     * @throws ScreenViewIsNullException if the root view cannot be obtained
     */
    public static Bitmap getScreenshotBitmap(Activity activity) throws ScreenViewIsNullException {
        // Walks activity, window, decor view and root view, stopping at the first null. A null at
        // any step ends in ScreenViewIsNullException rather than a NullPointerException.
        View rootView = null;
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                View screenView = window.getDecorView();
                if (screenView != null) {
                    rootView = screenView.getRootView();
                }
            }
        }

        if (rootView != null) {
            return getScreenshotBitmap(rootView);
        } else {
            throw new ScreenViewIsNullException();
        }
    }

    public static Bitmap getScreenshotBitmap(View rootView) {
        // Create copy of current view to not spoil original
        rootView.setDrawingCacheEnabled(true);
        // The copy is taken while the cache is enabled; turning the cache off right after lets the
        // view release it, and the returned copy stays valid.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        rootView.invalidate();
        return bitmap;
    }

    /**
     * Color the given bitmap in place.
     * <p/>
     * <strong>Note:</strong> given bitmap's colors will be lost.
     *
     * @param bitmap bitmap
     * @param color  color will be applied on the given bitmap
     * @return the given bitmap, colored
     */
    public static Bitmap createColoredBitmap(Bitmap bitmap, int color) {
        // Canvas requires a mutable bitmap, so an immutable one makes this throw
        // IllegalStateException. The bitmap is drawn onto itself with a LightingColorFilter that
        // multiplies each RGB channel by the matching channel of color over 255, so an opaque
        // white pixel ends up at about color.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(color);
        paint.setColorFilter(new LightingColorFilter(color, 1));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }
}
