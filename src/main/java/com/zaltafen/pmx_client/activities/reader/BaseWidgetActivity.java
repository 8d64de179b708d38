/*
 * Loads a widget by the id given in the intent and prepares a fullscreen, hardware-accelerated
 * reader screen for it. Creation sets the subclass layout, then looks up the widget. If the widget
 * is downloadable and not yet on disk, it is fetched first with a progress circle shown, and
 * initViews runs only once the download reply arrives. Otherwise views are built at once. Lookup
 * or view failures all go to handleError, which by default logs, shows a toast and finishes.
 * Subclasses may override it.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseFragmentActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.download.messengers.AutoReplyMessageListener;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;

public abstract class BaseWidgetActivity extends BaseFragmentActivity {

    // Constants

    public static final String INTENT_KEY_WIDGET_ID = "widget_id";

    // Variables

    protected Widget mWidget;
    private CircularProgressView mProgressCircle;

    // Protected Abstract Methods

    protected abstract int getLayoutResId();

    protected abstract void initViews() throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the reader orientation, applied after the base class has set the general app
        // orientation.
        UiUtils.applyReaderScreenOrientation(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before initProgressCircle looks up its view.
        setContentView(getLayoutResId());
        initProgressCircle();
        tryInitWidget();
    }

    private void initProgressCircle() {
        // Subclass layouts supply a view with this id, used only while a widget downloads.
        mProgressCircle = (CircularProgressView) findViewById(R.id.activity_image_gallery_progress);
    }

    private void tryInitWidget() {
        try {
            initWidget();
        } catch (WidgetNotFoundException ex) {
            handleError(ex);
        }
    }

    private void initWidget() throws WidgetNotFoundException {
        // A missing extra gives id 0. A failed lookup surfaces as WidgetNotFoundException and is
        // sent to handleError.
        mWidget = DatabaseHelper.getWidget(getIntent().getLongExtra(INTENT_KEY_WIDGET_ID, 0));
        handleDownloadWidget();
    }

    private void handleDownloadWidget() {
        // Downloadable widgets without a local resource are fetched before the views are set up
        if (mWidget.isDownloadableWidget() && !mWidget.hasResourceOnDisk()) {
            // Views are not built until the download callback. Until then the WebView subclass's
            // loads are skipped.
            downloadWidgetAsync();
        } else {
            tryInitViews();
        }
    }

    private void downloadWidgetAsync() {
        showProgressCircle();
        DownloadManager.getInstance().downloadSeparateWidgetAsync(mWidget, new AutoReplyMessageListener<Widget>(Widget.class) {
            @Override
            public void handleReceivedData(Widget data) {
                // The circle is hidden before views are built, so an error in initViews still
                // leaves it dismissed.
                dismissProgressCircle();
                tryInitViews();
            }
        });
    }

    private void tryInitViews() {
        try {
            initViews();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Shared sink for lookup and view errors. Subclasses may override it to recover instead of
     * finishing.
     */
    protected void handleError(Exception ex) {
        Log.e(getClass().getSimpleName(), ":: tryInitViews ::" + ex, ex);
        Toaster.toastShort(R.string.toast_widget_not_found);
        finish();
    }

    public void onClickCloseButton(View view) {
        finish();
    }

    protected void showProgressCircle() {
        mProgressCircle.show();
    }

    protected void dismissProgressCircle() {
        mProgressCircle.dismiss();
    }

}
