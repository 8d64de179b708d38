/*
 * Stand-in for com.facebook.share.model.ShareLinkContent (Facebook SDK, not served by any
 * registry). ShareDialog reads the title and the link; description and image are taken and not
 * kept.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * A link to share on Facebook, with title, description and image.
 */
public final class ShareLinkContent {

    private final String mContentTitle;
    private final Uri mContentUrl;

    private ShareLinkContent(Builder builder) {
        mContentTitle = builder.mContentTitle;
        mContentUrl = builder.mContentUrl;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    /**
     * Builds the content.
     */
    public static final class Builder {
        private String mContentTitle;
        private Uri mContentUrl;

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        /**
         * Ignored, like the image URL below; Facebook's builder keeps both.
         */
        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
