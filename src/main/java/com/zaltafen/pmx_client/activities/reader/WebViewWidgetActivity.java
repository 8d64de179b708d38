/*
 * Opens a widget whose content is a URL in a WebView, with back and forward buttons that move
 * through the WebView's history.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.view.View;

import com.zaltafen.pmx_client.R;

public class WebViewWidgetActivity extends BaseWebViewWidgetActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_webview;
    }

    @Override
    public int getWebViewResId() {
        return R.id.activity_webview_webview;
    }

    @Override
    protected void loadWidgetContent() {
        // The widget's content string is passed unchanged to loadUrl.
        mWebView.loadUrl(mWidget.mContent);
    }

    public void onClickBackButton(View v) {
        // Tapping back or forward with no history in that direction does nothing.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    public void onClickForwardButton(View v) {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }
}
