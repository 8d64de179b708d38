/*
 * Shows web content passed in the intent, either a URL or a raw HTML string, in a WebView set up
 * by UiUtils. A URL takes priority over HTML, and with neither extra the view stays empty. The
 * back and forward buttons move through the WebView's history, and only the close button finishes
 * the activity.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.utils.UiUtils;

public class WebViewActivity extends BaseActivity {

    public static final String INTENT_KEY_URL = "intent_key_url";
    public static final String INTENT_KEY_HTML_CONTENT = "intent_key_html_content";

    private WebView mWebView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initWebView();
        handleLoadContentIfNeeded();
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.activity_webview_webview);
        UiUtils.initWebView(mWebView);
    }

    private void handleLoadContentIfNeeded() {
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are read at once; either may be null.
            handleLoadContent(intent.getStringExtra(INTENT_KEY_URL), intent.getStringExtra(INTENT_KEY_HTML_CONTENT));
        }
    }

    private void handleLoadContent(final String url, final String htmlContent) {
        // When both extras are present only the URL is used, even if it turns out invalid.
        if (!TextUtils.isEmpty(url)) {
            loadUrlIfValid(url);
        } else if (!TextUtils.isEmpty(htmlContent)) {
            loadHtmlContent(htmlContent);
        }
    }

    private void loadUrlIfValid(final String url) {
        if (URLUtil.isValidUrl(url)) {
            mWebView.loadUrl(url);
        }
    }

    private void loadHtmlContent(final String htmlContent) {
        // The content goes through loadDataWithBaseURL, so characters such as '#' or '%' in the
        // HTML are kept as written.
        mWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    public void onClickBackButton(final View v) {
        // At the start of the history the back button does nothing; it does not close the
        // activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    public void onClickForwardButton(final View v) {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    public void onClickCloseButton(final View v) {
        finish();
    }
}
