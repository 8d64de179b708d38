/*
 * Shows a widget stored as local files by loading the index.html under the widget's local path in
 * a WebView. If loading throws, the error is logged and a short toast reports the widget as
 * corrupt.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Toaster;

public class WidgetActivity extends BaseWebViewWidgetActivity {

    private static final String LOG_TAG = WidgetActivity.class.getSimpleName();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_widget;
    }

    @Override
    protected int getWebViewResId() {
        return R.id.activity_widget_webview;
    }

    @Override
    protected void loadWidgetContent() {
        tryLoadWidgetUrl();
    }

    private void tryLoadWidgetUrl() {
        try {
            // The file name is appended straight to the local path, so that path must already end
            // in a separator.
            mWebView.loadUrl(mWidget.getLocalFilePath() + "index.html");
        } catch (Exception e) {
            // Failures are caught so a bad widget leaves the activity open with a toast rather
            // than crashing it.
            Log.e(LOG_TAG, ":: tryLoadWidgetUrl ::" + e, e);
            Toaster.toastShort(R.string.toast_error_widget_is_corrupt);
        }
    }
}
