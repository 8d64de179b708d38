package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.zaltafen.pmx_client.utils.Dimension;

import java.lang.ref.WeakReference;

/**
 * @brief:  Asynchronous task designed for decoding the e-publication pages into images.
 *          If the format of an image is abnormal the image will be scaled.
 */
public class PageBitmapWorkerTask extends BitmapWorkerTask {

    /**
     * Pages wider or taller than this are scaled down to fit within 2048 pixels.
     */
    private static final int MAX_BITMAP_WIDTH = 2048;
    private static final int MAX_BITMAP_HEIGHT = 2048;

    /**
     * Creates a worker task for pages
     */
    public static PageBitmapWorkerTask create(ImageView imageView) {
        PageBitmapWorkerTask workerTask = new PageBitmapWorkerTask();
        workerTask.mImageViewReference = new WeakReference<ImageView>(imageView);
        return workerTask;
    }

    public static PageBitmapWorkerTask createWithDecryption(ImageView imageView) {
        PageBitmapWorkerTask workerTask = create(imageView);
        workerTask.mShouldDecrypt = true;
        return workerTask;
    }

    @Override
    protected Bitmap decodeSampledBitmapFromDisk(String... images) throws Exception {
        // Any length other than one is treated as landscape and reads the first two paths.
        if (images.length == 1) {
            // Portrait pages consist of only one image
            return decodePortraitBitmap(images[0]);
        } else {
            // Landscape pages consist of two images
            return decodeLandscapeBitmap(images);
        }
    }

    private Bitmap decodePortraitBitmap(String filePath) throws Exception {
        BitmapFactory.Options options = createBitmapOptions();
        return decodeBitmap(filePath, options, MAX_BITMAP_WIDTH);
    }

    private Bitmap decodeBitmap(String filePath, BitmapFactory.Options options, int maxBitmapWidth) throws Exception {
        if (isBitmapTooLarge(filePath, options, maxBitmapWidth)) {
            return decodeScaledBitmap(filePath, options, maxBitmapWidth);
        } else {
            return decodeBitmap(filePath, options);
        }
    }

    /**
     * Reuses the caller's options; inJustDecodeBounds must be reset, or the following decode
     * returns no bitmap. The bounds decode reads the file once more, through decryption if
     * enabled.
     */
    private boolean isBitmapTooLarge(String filePath, BitmapFactory.Options options, int maxBitmapWidth) throws Exception {
        // Get the bitmap dimensions only
        options.inJustDecodeBounds = true;
        decodeBitmap(filePath, options);

        options.inJustDecodeBounds = false;

        return options.outWidth > maxBitmapWidth || options.outHeight > MAX_BITMAP_HEIGHT;
    }

    private Bitmap decodeScaledBitmap(String filePath, BitmapFactory.Options options, int maxBitmapWidth) throws Exception {
        Dimension scaledBitmapDimension = getScaledBitmapDimension(options, maxBitmapWidth);
        // Decodes at full size before scaling, so peak memory holds both the full and the scaled
        // bitmap.
        Bitmap decodedBitmap = decodeBitmap(filePath, options);

        return Bitmap.createScaledBitmap(decodedBitmap, scaledBitmapDimension.mWidth, scaledBitmapDimension.mHeight, true);
    }

    private Dimension getScaledBitmapDimension(BitmapFactory.Options options, int maxBitmapWidth) {
        Dimension dimension = new Dimension();
        if (options.outHeight > MAX_BITMAP_HEIGHT
                && options.outWidth * (MAX_BITMAP_HEIGHT / (float)options.outHeight) <= maxBitmapWidth) {
            // Height limit applies when the fitted width stays within the width limit: a 3000 x
            // 4096 image becomes 1500 x 2048.
            dimension.mWidth = (int)(options.outWidth * (MAX_BITMAP_HEIGHT / (float)options.outHeight));
            dimension.mHeight = MAX_BITMAP_HEIGHT;
        } else {
            // First scale bitmap to match to the width of the page - then calculate the new height
            dimension.mWidth = maxBitmapWidth;
            // For example 3000 x 1500 with a 2048 limit becomes 2048 x 1024.
            dimension.mHeight = (int)(options.outHeight * ((float)maxBitmapWidth / (float)options.outWidth));
        }

        return dimension;
    }

    private BitmapFactory.Options createBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;

        return options;
    }

    private Bitmap decodeLandscapeBitmap(String[] filePaths) throws Exception {
        BitmapFactory.Options options = createBitmapOptions();
        // Each half gets 1024 pixels so the combined spread stays within 2048.
        int maxLandscapeWidth = MAX_BITMAP_WIDTH / 2;

        Bitmap bitmapLeft = decodeBitmap(filePaths[0], options, maxLandscapeWidth);
        Bitmap bitmapRight = decodeBitmap(filePaths[1], options, maxLandscapeWidth);
        int offset = bitmapLeft.getWidth();                              // in order to display right bitmap next to left one

        // Width is twice the left bitmap and height is the left one's; a larger right bitmap is
        // cropped.
        Bitmap resultBitmap = Bitmap.createBitmap(offset * 2, bitmapLeft.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmapLeft, 0, 0, null);
        canvas.drawBitmap(bitmapRight, offset, 0, null);

        return resultBitmap;
    }

}
