package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.listener.BitmapTaskListener;
import com.zaltafen.pmx_client.task.BitmapWorkerTask;
import com.zaltafen.pmx_client.task.PageBitmapWorkerTask;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Static helpers that start a background bitmap task for an ImageView and show a placeholder
 * bitmap until the task finishes.
 */
public class BitmapLoader {
    //
    // Fields:
    //
    private static final String LOG_TAG = "BitmapLoader";

    //
    // Methods:
    //

    /**
     * assigns the bitmap to an ImageView and shows it within an animation.
     *
     * @param imageName name of the image/file
     * @param imageView ImageView to which the bitmap should be set.
     * @param loadingBitmap {@link android.graphics.Bitmap} displayed when loading.
     */
    public static void loadBitmapWithAnimation(String imageName, ImageView imageView, Bitmap loadingBitmap){
        if(isAllowedToLoad(imageView, imageName)){
            BitmapWorkerTask task = BitmapWorkerTask.createWithAnimation(imageView);
            loadBitmap(imageView, loadingBitmap, task, imageName);
        }
    }

    /**
     * Every public loader does nothing when this returns false, so the result of
     * cancelPotentialWork alone decides whether a new task starts for the view.
     */
    private static boolean isAllowedToLoad(ImageView imageView, String... fileName) {
        return BitmapWorkerTask.cancelPotentialWork(imageView, fileName);
    }

    /**
     * The params are passed unchanged to the task. For single-image loads they hold just the image
     * name.
     */
    private static void loadBitmap(ImageView imageView, Bitmap loadingBitmap, BitmapWorkerTask task, String... params) {
        // The drawable carries both the placeholder and the task. It is set on the view before the
        // task starts, so the placeholder is already shown when work begins.
        final AsyncDrawable asyncDrawable = new AsyncDrawable<>(PMXApplication.getInstance().getResources(), loadingBitmap, task);
        imageView.setImageDrawable(asyncDrawable);

        // Adds measure information for the layout.
        imageView.measure(0, 0);

        // This has to stay last, after the view holds the drawable built around this task.
        Utils.executeBackgroundTask(task, params);
    }

    /**
     * assigns the decrypted bitmap to an ImageView and shows it within an animation.
     *
     * @param imageName name of the image/file
     * @param imageView ImageView to which the bitmap should be set.
     * @param loadingBitmap {@link android.graphics.Bitmap} displayed when loading.
     */
    public static void loadDecryptedBitmapWithAnimation(String imageName, ImageView imageView, Bitmap loadingBitmap){
        if(isAllowedToLoad(imageView, imageName)){
            BitmapWorkerTask task = BitmapWorkerTask.createDecryptedWithAnimation(imageView);
            loadBitmap(imageView, loadingBitmap, task, imageName);
        }
    }

    /**
     * assigns the bitmap to an ImageView.
     *
     * @param imageName name of the image/file
     * @param imageView ImageView to which the bitmap should be set.
     * @param loadingBitmap {@link android.graphics.Bitmap} displayed when loading.
     * @param listener listener set on the loading task.
     */
    public static void loadBitmap(String imageName, ImageView imageView, Bitmap loadingBitmap, BitmapTaskListener listener){
        if(isAllowedToLoad(imageView, imageName)){
            BitmapWorkerTask task = BitmapWorkerTask.create(imageView);
            task.setListener(listener);
            loadBitmap(imageView, loadingBitmap, task, imageName);
        }
    }

    /**
     * assigns the decrypted page bitmap to an ImageView.
     *
     * @param imageView ImageView to which the bitmap should be set.
     * @param loadingBitmap {@link android.graphics.Bitmap} displayed when loading.
     * @param listener listener set on the loading task.
     */
    public static void loadDecryptedPageBitmap(ImageView imageView, Bitmap loadingBitmap, BitmapTaskListener listener, String... params){
        // The whole params array is checked, not only the first entry.
        if(isAllowedToLoad(imageView, params)){
            PageBitmapWorkerTask task = PageBitmapWorkerTask.createWithDecryption(imageView);
            task.setListener(listener);
            loadBitmap(imageView, loadingBitmap, task, params);
        }
    }

    /**
     * assigns the page bitmap to an ImageView.
     *
     * @param imageView ImageView to which the bitmap should be set.
     * @param loadingBitmap {@link android.graphics.Bitmap} displayed when loading.
     * @param listener listener set on the loading task.
     */
    public static void loadPageBitmap(ImageView imageView, Bitmap loadingBitmap, BitmapTaskListener listener, String... params){
        // Same as loadDecryptedPageBitmap, but the task is created without decryption.
        if(isAllowedToLoad(imageView, params)) {
            PageBitmapWorkerTask task = PageBitmapWorkerTask.create(imageView);
            task.setListener(listener);
            loadBitmap(imageView, loadingBitmap, task, params);
        }
    }
}
