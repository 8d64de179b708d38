/*
 * Holds the HAL "_links" of a user resource as parsed by Gson, one JsonHalLink per server action
 * such as subscriptions, purchases, restorations, push tokens, login, logout and registration.
 * Each getter unwraps its link to the URL string or throws LinkNotInJsonException when the server
 * left that key out, so callers must handle the absent case instead of getting null. Setters build
 * a fresh JsonHalLink around a given URL, letting code assemble links without JSON.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

public class UserLinks {
    @SerializedName("google_subscriptions")
    private JsonHalLink mGoogleSubscriptionsLink;

    @SerializedName("google_purchases")
    private JsonHalLink mGooglePurchasesLink;

    @SerializedName("amazon_subscriptions")
    private JsonHalLink mAmazonSubscriptionsLink;

    @SerializedName("amazon_purchases")
    private JsonHalLink mAmazonPurchasesLink;

    @SerializedName("google_restorations")
    private JsonHalLink mGoogleRestoreLink;

    @SerializedName("amazon_restorations")
    private JsonHalLink mAmazonRestoreLink;

    /**
     * This holds a whole link object for the "push_tokens" key, not a URL string;
     * getGCMRegisterIdUrl unwraps it.
     */
    @SerializedName("push_tokens")
    private JsonHalLink mGCMRegisterIdUrl;


    @SerializedName("login")
    private JsonHalLink mLoginLink;

    @SerializedName("logout")
    private JsonHalLink mLogoutLink;

    @SerializedName("registration")
    private JsonHalLink mRegisterLink;

    /**
     * Throws rather than returning null when the link is missing; the label passed to the
     * exception is fixed text that does not always match the JSON key, e.g. "google_subscription"
     * for the "google_subscriptions" key.
     */
    public String getGoogleSubscriptionUrl() throws LinkNotInJsonException {
        if (mGoogleSubscriptionsLink == null) {
            throw new LinkNotInJsonException("google_subscription");
        }

        // Only the link object is checked, so a link present without an href still returns null
        // here.
        return mGoogleSubscriptionsLink.getUrl();
    }

    public String getGooglePurchasesUrl() throws LinkNotInJsonException {
        if (mGooglePurchasesLink == null) {
            throw new LinkNotInJsonException("google_purchase");
        }

        return mGooglePurchasesLink.getUrl();
    }

    public String getAmazonSubscriptionUrl() throws LinkNotInJsonException {
        if (mAmazonSubscriptionsLink == null) {
            throw new LinkNotInJsonException("amazon_subscription");
        }

        return mAmazonSubscriptionsLink.getUrl();
    }

    public String getAmazonPurchasesUrl() throws LinkNotInJsonException {
        if (mAmazonPurchasesLink == null) {
            throw new LinkNotInJsonException("amazon_purchase");
        }

        return mAmazonPurchasesLink.getUrl();
    }

    public String getGoogleRestoreUrl() throws LinkNotInJsonException {
        if (mGoogleRestoreLink == null) {
            throw new LinkNotInJsonException("google_restore");
        }

        return mGoogleRestoreLink.getUrl();
    }

    public String getAmazonRestoreUrl() throws LinkNotInJsonException {
        if (mAmazonRestoreLink == null) {
            throw new LinkNotInJsonException("amazon_restore");
        }

        return mAmazonRestoreLink.getUrl();
    }

    public String getLoginUrl() throws LinkNotInJsonException {
        if (mLoginLink == null) {
            throw new LinkNotInJsonException("login");
        }

        return mLoginLink.getUrl();
    }

    public String getLogoutUrl() throws LinkNotInJsonException {
        if (mLogoutLink == null) {
            throw new LinkNotInJsonException("logout");
        }

        return mLogoutLink.getUrl();
    }

    public String getRegisterUrl() throws LinkNotInJsonException {
        if (mRegisterLink == null) {
            throw new LinkNotInJsonException("register");
        }

        return mRegisterLink.getUrl();
    }

    /**
     * Each setter replaces the whole link object, so a URL set here overrides whatever Gson
     * parsed.
     */
    public void setGoogleSubscriptionUrl(String googleSubscriptionUrl) {
        mGoogleSubscriptionsLink = new JsonHalLink();
        mGoogleSubscriptionsLink.setUrl(googleSubscriptionUrl);
    }

    public void setGooglePurchasesUrl(String googlePurchasesUrl) {
        mGooglePurchasesLink = new JsonHalLink();
        mGooglePurchasesLink.setUrl(googlePurchasesUrl);
    }

    public void setAmazonSubscriptionUrl(String amazonSubscriptionUrl) {
        mAmazonSubscriptionsLink = new JsonHalLink();
        mAmazonSubscriptionsLink.setUrl(amazonSubscriptionUrl);
    }

    public void setAmazonPurchasesUrl(String amazonPurchasesUrl) {
        mAmazonPurchasesLink = new JsonHalLink();
        mAmazonPurchasesLink.setUrl(amazonPurchasesUrl);
    }

    /**
     * Only the Google restoration link is set here; the Amazon restoration link has no setter and
     * comes solely from parsed JSON.
     */
    public void setRestoreUrl(String restoreUrl) {
        mGoogleRestoreLink = new JsonHalLink();
        mGoogleRestoreLink.setUrl(restoreUrl);
    }

    public void setLoginUrl(String loginUrl) {
        mLoginLink = new JsonHalLink();
        mLoginLink.setUrl(loginUrl);
    }

    /**
     * Sets the link read back by getLogoutUrl.
     */
    public void setLogutUrl(String logoutUrl) {
        mLogoutLink = new JsonHalLink();
        mLogoutLink.setUrl(logoutUrl);
    }

    public void setRegisterUrl(String registerUrl) {
        mRegisterLink = new JsonHalLink();
        mRegisterLink.setUrl(registerUrl);
    }

    /**
     * Reads the "push_tokens" link; it has no matching setter, so only Gson fills it.
     */
    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if (mGCMRegisterIdUrl == null) {
            throw new LinkNotInJsonException("push_tokens");
        }

        return mGCMRegisterIdUrl.getUrl();
    }
}
