/*
 * Decodes an image file on a background thread, optionally through a decrypting stream, and hands
 * the bitmap to an ImageView held only weakly. The static factories set the view and the animation
 * and decryption flags before the task is executed. After decoding, the bitmap is applied only if
 * the view's AsyncDrawable still points at this task, so a view reused for another image is not
 * overwritten. getBitmapWorkerTask and cancelPotentialWork let callers find the task bound to a
 * view and either keep it or cancel it before starting new work. The listener, if set, is told the
 * outcome on the UI thread.
 */
package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.listener.BitmapTaskListener;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Loads bitmaps from disk in the background, optionally decrypting them.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Weak so the task does not keep the view alive; get() can return null by the time
     * onPostExecute runs, which then takes the failure path.
     */
    protected WeakReference<ImageView> mImageViewReference;
    /**
     * Protected so subclass factories can switch decryption on.
     */
    protected boolean mShouldDecrypt;

    /**
     * Assigned only once background decoding starts, so until then cancelPotentialWork sees null
     * and cancels even a task for the same paths.
     */
    private String[] mImagePaths;
    /**
     * Stays null when a plain decode returns null without throwing, so the listener can receive a
     * null exception.
     */
    private Exception mException;
    private boolean mIsAnimationEnabled;
    private BitmapTaskListener mListener;

    private static final String LOG_TAG = "BitmapWorkerTask";

    public static BitmapWorkerTask create(ImageView imageView) {
        BitmapWorkerTask workerTask = new BitmapWorkerTask();
        workerTask.mImageViewReference = new WeakReference<ImageView>(imageView);
        return workerTask;
    }

    public static BitmapWorkerTask createWithAnimation(ImageView imageView) {
        BitmapWorkerTask workerTask = create(imageView);
        workerTask.mIsAnimationEnabled = true;
        return workerTask;
    }

    /**
     * The factories chain, so this one yields a task with the view, animation and decryption all
     * set.
     */
    public static BitmapWorkerTask createDecryptedWithAnimation(ImageView imageView) {
        BitmapWorkerTask workerTask = createWithAnimation(imageView);
        workerTask.mShouldDecrypt = true;
        return workerTask;
    }

    public void setListener(BitmapTaskListener listener) {
        this.mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... images) {
        try {
            // Any exception is logged and stored, and null is returned, which onPostExecute treats
            // as failure.
            return decodeSampledBitmapFromDiskIfExists(images);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: doInBackground ::", e);
            mException = e;
            return null;
        }
    }

    private Bitmap decodeSampledBitmapFromDiskIfExists(String... images) throws Exception {
        // Only the first path is checked for existence; further paths are left to the decoder.
        if (!FileHelper.isExisting(images[0])) {
            throw new FileNotFoundException(images[0]);
        }

        return decodeSampledBitmapFromDisk(images);
    }

    protected Bitmap decodeSampledBitmapFromDisk(String... images) throws Exception {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        mImagePaths = images;
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, at the cost of alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Only the first path is decoded here; subclasses override this method to use more paths.
        return decodeBitmap(mImagePaths[0], options);
    }

    protected Bitmap decodeBitmap(String filePath, BitmapFactory.Options options) throws Exception {
        // The encrypted branch decodes with BitmapFactory defaults and does not use the passed
        // options.
        if (mShouldDecrypt) {
            return decodeEncryptedBitmap(filePath);
        } else {
            final FileInputStream inputStream = new FileInputStream(filePath);
            try {
                // decodeStream returns null rather than throwing when the bytes are not a
                // decodable image.
                return BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                inputStream.close();
            }
        }
    }

    private Bitmap decodeEncryptedBitmap(String filePath) throws Exception {
        final FileInputStream inputStream = new FileInputStream(filePath);
        final Bitmap bitmap;
        try {
            // The cipher stream is closed before the underlying file stream, each in its own
            // finally block, so both are closed even when decoding throws.
            final InputStream cipherInputStream = EncryptionHelper.getCipherInputStream(inputStream);
            try {
                bitmap = BitmapFactory.decodeStream(cipherInputStream);
            } finally {
                cipherInputStream.close();
            }
        } finally {
            inputStream.close();
        }

        // Decrypted bytes that do not form an image give a null bitmap; throwing here turns that
        // into a stored exception that reaches the listener.
        if (bitmap == null) {
            throw new GeneralSecurityException("bitmap couldn't be decrypted");
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // Null covers decode failures as well as the cancelled case above.
        if (bitmap == null) {
            invokeBitmapLoadingFailed(mException);
        } else {
            handleSetImageBitmap(bitmap);
        }
    }

    private void invokeBitmapLoadingFailed(Exception e) {
        if (mListener != null) {
            mListener.onBitmapLoadingFailed(e);
        }
    }

    private void handleSetImageBitmap(Bitmap bitmap) {
        // Reads the view's current AsyncDrawable; if the view was collected or a newer task now
        // owns it, the comparison below fails.
        final ImageView imageView = mImageViewReference.get();
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (this == bitmapWorkerTask) {
            setImageBitmap(imageView, bitmap);
            invokeBitmapLoaded(bitmap);
        } else {
            // a new download has started -> show loading again
            invokeBitmapLoadingFailed(new Exception("bitmapWorkerTask is null"));
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mIsAnimationEnabled) {
            setImageBitmapAnimated(imageView, bitmap);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void setImageBitmapAnimated(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            // Cross-fades from a ColorDrawable to the bitmap over 200 ms.
            ColorDrawable colorDrawable = new ColorDrawable(android.R.color.transparent);
            Drawable[] drawables = { colorDrawable, new BitmapDrawable(PMXApplication.getInstance().getResources(), bitmap)};
            TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);

            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(200);
        }
    }

    private void invokeBitmapLoaded(Bitmap bitmap) {
        if (mListener != null) {
            mListener.onBitmapLoaded(bitmap);
        }
    }

    /**
     * @return the BitmapWorkerTask which is associated with a given ImageView.
     * Null if there is no associated task
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Only an AsyncDrawable carries a task reference; any other drawable means no load is
            // pending.
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return (BitmapWorkerTask) asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Returns true if the current download has been canceled or if there was no download in progress on this image view
     * Returns false if the download in progress deals with the same url. The download is thus not canceled
     */
    public static boolean cancelPotentialWork(ImageView imageView, String... filePaths) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            // Arrays.equals compares element by element in order: a running task for {"a"} and a
            // request for {"a"} keep the task and return false, while {"a","b"} versus {"a"}
            // cancels it.
            final String[] bitmapImagePaths = bitmapWorkerTask.mImagePaths;
            if (bitmapImagePaths != null && filePaths != null && Arrays.equals(bitmapImagePaths, filePaths)) {
                // The same work is already in progress
                return false;
            } else {
                // cancel(true) also interrupts the background thread if it is already running.
                bitmapWorkerTask.cancel(true);
            }
        }

        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }
}
