package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Fragment which represents web page in ViewPager.
 */
public class PromotionViewPagerWebViewItemFragment extends BaseFragment {

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                              Instantiation methods and constructors
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private static final String BUNDLE_KEY_URL = "bundle_key_url";

    /**
     * Null when no arguments were set; setUpWebView then skips loading.
     */
    private String mUrl;

    /**
     * This constructor will instantiate fragment and will extract all necessary data we need
     *
     * @param url which will be loaded in WebView.
     * @return instantiated fragment.
     */
    public static PromotionViewPagerWebViewItemFragment instantiateWithUrl(Context context, String url) {
        // We must pass all data into fragment as arguments, because
        // otherwise we will not be able to restore data to fragment
        // if it was closed by the system to free memory.

        PromotionViewPagerWebViewItemFragment fragment = (PromotionViewPagerWebViewItemFragment) instantiate(context,
                PromotionViewPagerWebViewItemFragment.class.getName());
        // The URL is kept in the arguments so it survives the fragment being recreated by the
        // system.
        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_KEY_URL, url);
        fragment.setArguments(arguments);
        return fragment;
    }

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
//                                  Implementation of UI methods
// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        Bundle arguments = getArguments();

        // Arguments are missing when the fragment is created without instantiateWithUrl.
        if (arguments != null) {
            mUrl = arguments.getString(BUNDLE_KEY_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(
                R.layout.promotion_view_pager_webview_item_layout, container, false);

        setUpWebView(parentView);

        return parentView;
    }

    private void setUpWebView(View parentView) {
        // Null, empty or malformed URLs leave the WebView blank instead of loading them.
        if (URLUtil.isValidUrl(mUrl)) {
            WebView webView = (WebView) parentView.findViewById(R.id.promotion_view_pager_webview);

            UiUtils.initWebView(webView);
            // A plain WebChromeClient is set so that browser-style callbacks for the page are
            // handled.
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl(mUrl);
        }
    }
}
