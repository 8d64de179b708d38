/*
 * Shows an HTML description in a WebView, styled with the app's dialog text and background
 * colours. The factory stores the description in the arguments bundle, onCreate copies it into
 * mDescription, and onCreateView renders it only when it is non-empty.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;

public class CoverDescriptionFragment extends Fragment {

    public static final String BUNDLE_KEY_EXTRA_DESCRIPTION =
            "bundle_key_extra_cover_description";

    private String mDescription;

    private WebView mDescriptionView;

    public static CoverDescriptionFragment instantiateWithDescription(Context context, String description) {
        CoverDescriptionFragment fragment = (CoverDescriptionFragment) instantiate(context,
                CoverDescriptionFragment.class.getName());
        // Retained across configuration changes, so onCreate does not run again and mDescription
        // keeps its value.
        fragment.setRetainInstance(true);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_EXTRA_DESCRIPTION, description);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        Bundle args = getArguments();
        if(args != null) {
            mDescription = args.getString(BUNDLE_KEY_EXTRA_DESCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.details_fragment_layout, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        mDescriptionView = (WebView) rootView.findViewById(R.id.description_text);
        setDescriptionText();
    }

    private void setDescriptionText() {
        // A null or empty description leaves the WebView blank.
        if(!TextUtils.isEmpty(mDescription)) {
            // Null base URL and null history URL; the page is passed as HTML in UTF-8.
            mDescriptionView.loadDataWithBaseURL(null, getDescriptionAsHtml(), "text/html", "utf-8", null);
        }
    }

    private String getDescriptionAsHtml() {
        // toHexString of an opaque colour gives eight digits with alpha first, so 0xFF333333
        // becomes ff333333.
        String textColor_tmp = Integer.toHexString(getResources().getColor(R.color.dialog_text));
        String bgColor_tmp = Integer.toHexString(getResources().getColor(R.color.dialog_background));

        // Dropping the first two digits removes the alpha, turning ff333333 into #333333 for CSS.
        String textColor = "#" + textColor_tmp.substring(2, textColor_tmp.length());
        String bgColor = "#" + bgColor_tmp.substring(2, bgColor_tmp.length());

        // Builds a full page whose CSS sets font, colour and background on html and body;
        // mDescription goes into the body as is, so any markup in it is rendered.
        return  "<html>" +
                    "<head>" +
                        "<style type=\"text/css\">" +
                            "html, body { font-family: \"Roboto-Light\", Roboto, sans-serif; " +
                            "color: " + textColor + "; " +
                            "background: " + bgColor + "; }" +
                        "</style>" +
                        "<meta charset=\"utf-8\">" +
                    "</head>" +
                    "<body>" +
                        mDescription +
                    "</body>" +
                "</html>";
    }
}
