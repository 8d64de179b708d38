/*
 * Stand-in for com.facebook.share.widget.ShareDialog (Facebook SDK, not served by any registry).
 * It shares through the Facebook app (package com.facebook.katana) with a plain ACTION_SEND of the
 * link; without that app, show throws FacebookException, the failure the callers answer with
 * their "Facebook is not installed" message.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

/**
 * Shows the Facebook share dialog for a link.
 */
public final class ShareDialog {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        // Without the Facebook app this throws; the real dialog falls back to a web dialog
        // instead.
        try {
            activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException("The Facebook app is not installed");
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(FACEBOOK_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle())
                .putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        activity.startActivity(intent);
    }
}
