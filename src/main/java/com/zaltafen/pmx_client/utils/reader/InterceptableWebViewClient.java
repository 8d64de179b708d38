package com.zaltafen.pmx_client.utils.reader;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that offers every link to its listener first; a link the listener consumes is not
 * loaded by the WebView.
 */
public class InterceptableWebViewClient extends WebViewClient {

    /**
     * Must not be null, because every link is handed to it.
     */
    private Listener mListener;

    public InterceptableWebViewClient(Listener listener) {
        mListener = listener;
    }

    /**
     * Older String overload; the request overload below also routes to onClickLink, so each API
     * level behaves alike.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return mListener.onClickLink(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return mListener.onClickLink(request.getUrl().toString());
    }

    public interface Listener {
        /**
         * @return true when the link was handled and the WebView must not load it
         */
        boolean onClickLink(String url);
    }
}
