/*
 * Adds a WebView layer to the widget activities: the subclass names the WebView id and decides how
 * content is loaded. Content is loaded only when both the widget and the WebView exist, once after
 * initViews and again on each resume. On stop the WebView is emptied, which is why the reload on
 * resume is needed.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.webkit.WebView;

import com.zaltafen.pmx_client.utils.UiUtils;

public abstract class BaseWebViewWidgetActivity extends BaseWidgetActivity {

    // Variables

    protected WebView mWebView;

    // Protected Abstract Methods

    protected abstract int getWebViewResId();
    protected abstract void loadWidgetContent();

    // Base Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() throws Exception {
        initWebView();
        // Loads straight away if the widget is already known. Otherwise nothing loads here.
        loadWidgetContentIfPossible();
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(getWebViewResId());
        UiUtils.initWebView(mWebView);
    }

    protected void loadWidgetContentIfPossible() {
        // Skipped when the widget lookup failed or the views are not built yet, for example during
        // a download.
        if (mWidget != null && mWebView != null) {
            loadWidgetContent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume because onStop blanks the page.
        loadWidgetContentIfPossible();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handleStopWebView();
    }

    private void handleStopWebView() {
        if (mWebView != null) {
            // Replacing the page with empty content stops whatever it was playing or running while
            // the activity is hidden.
            mWebView.loadData("", "text/html", "utf-8");
        }
    }

}
