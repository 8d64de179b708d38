/*
 * Shares a link to the app's store page through the Facebook SDK's ShareDialog. It collects the
 * app name, a description from a string resource, the store URL from Utils and the last cover URL
 * from DatabaseHelper. These go into a ShareLinkContent that is shown over the given activity. No
 * state is kept between calls.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;

/**
 * Class that help sharing apps to facebook.
 */
public class FacebookShareHelper {

    private static final String LOG_TAG = "FacebookShareHelper";

    public void postOnFacebookWall(Activity activity) throws FacebookException, CoverNotFoundException {
        // An empty edition name selects the app-sharing text in getShareFacebookDescription.
        postOnFacebookWall(activity, "");
    }

    public void postOnFacebookWall(Activity activity,
                                    String editionName) throws FacebookException, CoverNotFoundException {

        String name = activity.getString(R.string.app_name);
        String body = getShareFacebookDescription(activity, editionName);
        String url = Utils.getStoreUrl();
        // The last stored cover URL becomes the share image.
        String coverUrl = DatabaseHelper.getLastCoverUrl();

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(name)
                .setContentDescription(body)
                .setContentUrl(Uri.parse(url))
                .setImageUrl(Uri.parse(coverUrl))
                .build();

        ShareDialog.show(activity, content);
    }

    /**
     * editionName only chooses the template: null or empty gives share_app_facebook_body, anything
     * else share_edition_facebook_body. Both templates receive the same format arguments, the app
     * name then the store URL, and the edition name itself is not passed in.
     */
    private String getShareFacebookDescription(Activity activity, String editionName) {
        String description;
        if (TextUtils.isEmpty(editionName)) {
            description = activity.getString(R.string.share_app_facebook_body,
                    activity.getString(R.string.app_name),
                    Utils.getStoreUrl());
        } else {
            description = activity.getString(R.string.share_edition_facebook_body,
                    activity.getString(R.string.app_name),
                    Utils.getStoreUrl());
        }
        return description;
    }
}
