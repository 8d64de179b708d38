/*
 * Shows one image widget as a zoomable picture taken from a clipped image file. If the widget's
 * file is not on disk yet, the clipping is created in the background under a progress circle and
 * the image is loaded again when that finishes. If creation fails, the user gets a long toast and
 * the activity closes.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

public class ImageClippingActivity extends BaseWidgetActivity {

    private static final String LOG_TAG = ImageClippingActivity.class.getSimpleName();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_clipping;
    }

    @Override
    protected void initViews() throws Exception {
        // When a clipping must be created, initImageView still runs right away here and then again
        // once the background task finishes.
        handleClippingCreation();
        initImageView();
    }

    private void handleClippingCreation() throws IOException, EditionNotFoundException, PageNotFoundException {
        if (!mWidget.hasResourceOnDisk()) {
            createClipping();
        }
    }

    private void createClipping() throws IOException, EditionNotFoundException, PageNotFoundException {
        showProgressCircle();
        // The listener runs on task completion, so both branches must dismiss the progress circle
        // that was shown just before.
        FileHelper.createAndSaveClippingOfImageWidgetAsync(mWidget, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void clipped) {
                tryInitImageView();
                dismissProgressCircle();
            }

            @Override
            public void onTaskFailed(Exception e) {
                super.onTaskFailed(e);
                dismissProgressCircle();
                Toaster.toastLong(R.string.toast_error_image_widget);
                // The screen has nothing to show without the clipping, so the activity closes
                // after the error toast.
                finish();
            }
        });
    }

    /**
     * Called from the task callback, which cannot throw checked exceptions, so load failures are
     * only logged and the view stays as it is.
     */
    private void tryInitImageView() {
        try {
            initImageView();
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: tryInitImageView :: ", e);
        }
    }

    private void initImageView() throws EditionNotFoundException, PageNotFoundException {
        PhotoView imageView = (PhotoView) findViewById(R.id.activity_image_clipping_image_view);
        // The image is read from the widget's file path, which is where the clipping task saves
        // it.
        BitmapLoader.loadBitmapWithAnimation(mWidget.getFilePath(), imageView, null);
    }
}
