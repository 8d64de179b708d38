/*
 * Represents a user account as exchanged with the server in JSON. Credentials go out; the public
 * id, anonymous flag, auth token, HAL "_links" and "_embedded" per-store subscription lists come
 * back. The link and list getters throw a not-in-JSON exception, naming the key, when the whole
 * block is absent. initSubscriptionUrlsFromJsonHalLinks then walks the Google and Amazon lists so
 * each Subscription fills in its URLs from its own links; the "other" list is not walked there.
 */
package com.zaltafen.pmx_client.models.user;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.UserEmbedded;
import com.zaltafen.pmx_client.models.hal.links.UserLinks;

import java.util.List;

public class User {
    private static final String LOG_TAG = User.class.getSimpleName();

    @SuppressWarnings("unused")
    @SerializedName("public_id")
    public String mPublicId;

    @SerializedName("email")
    public String mEmail;

    /**
     * The password is kept in plain form on the object, and toJsonString sends it.
     */
    @SerializedName("password")
    public String mPassword;

    @SerializedName("anonymous")
    public boolean mIsAnonym;

    @SerializedName("_embedded")
    private UserEmbedded mEmbedded;

    @SerializedName("_links")
    private UserLinks mLinks;

    @SerializedName("auth_token")
    public String mAuthToken;

    public User(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    /**
     * Copies only the email and password into a fresh User, so the token, links, embedded lists
     * and public id are never sent. With Gson's default skipping of nulls, the output is
     * {"user":{"email":"…","password":"…","anonymous":false}}; the primitive flag is always
     * written.
     */
    public String toJsonString() {
        User user = new User(mEmail, mPassword);
        return "{\"user\":" + new Gson().toJson(user) + "}";
    }

    /**
     * Each link getter checks only that the links block exists; what happens when a single link is
     * missing inside it is up to UserLinks.
     */
    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("push_tokens");
        return mLinks.getGCMRegisterIdUrl();
    }

    /**
     * The null check covers only a missing "_embedded" block, and a list that is absent inside it
     * is returned as it is held.
     */
    public List<Subscription> getGoogleSubscriptionsFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) throw new DataNotInJsonException("google_subscriptions");
        return mEmbedded.mGoogleSubscriptions;
    }

    public List<Subscription> getAmazonSubscriptionsFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) throw new DataNotInJsonException("amazon_subscriptions");
        return mEmbedded.mAmazonSubscriptions;
    }

    public List<Subscription> getOtherSubscriptionsFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) throw new DataNotInJsonException("other_subscriptions");
        return mEmbedded.mOtherSubscriptions;
    }

    /**
     * The embedded holder is created on demand, so these setters also work on a user built by the
     * constructor or parsed without "_embedded".
     */
    public void setGoogleSubscriptionsFromJson(List<Subscription> subscriptions){
        if (mEmbedded == null){
            mEmbedded = new UserEmbedded();
        }
        mEmbedded.setGoogleSubscriptions(subscriptions);
    }

    public void setAmazonSubscriptionsFromJson(List<Subscription> subscriptions){
        if (mEmbedded == null){
            mEmbedded = new UserEmbedded();
        }
        mEmbedded.setAmazonSubscriptions(subscriptions);
    }

    public void setOtherSubscriptionsFromJson(List<Subscription> subscriptions){
        if (mEmbedded == null){
            mEmbedded = new UserEmbedded();
        }
        mEmbedded.setOtherSubscriptions(subscriptions);
    }

    public String getGoogleSubscriptionUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("google_subscription");
        return mLinks.getGoogleSubscriptionUrl();
    }

    public String getGooglePurchasesUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("google_purchase");
        return mLinks.getGooglePurchasesUrl();
    }

    public String getAmazonSubscriptionUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("amazon_subscription");
        return mLinks.getAmazonSubscriptionUrl();
    }

    public String getAmazonPurchasesUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("amazon_purchase");
        return mLinks.getAmazonPurchasesUrl();
    }

    public String getGoogleRestoreUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("google_restore");
        return mLinks.getGoogleRestoreUrl();
    }

    public String getAmazonRestoreUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("amazon_restore");
        return mLinks.getAmazonRestoreUrl();
    }

    public String getLoginUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("login");
        return mLinks.getLoginUrl();
    }

    public String getLogoutUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("logout");
        return mLinks.getLogoutUrl();
    }

    public String getRegisterUrl() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("register");
        return mLinks.getRegisterUrl();
    }

    /**
     * Does nothing when there is no "_embedded" block. Google and Amazon are handled in separate
     * try blocks, so a failure in one store's list does not stop the other store's list.
     */
    public void initSubscriptionUrlsFromJsonHalLinks(){
        if (mEmbedded != null){
            tryInitGoogleSubscriptionUrlsFromJsonHalLinks();
            tryInitAmazonSubscriptionUrlsFromJsonHalLinks();
        }
    }

    private void tryInitGoogleSubscriptionUrlsFromJsonHalLinks() {
        try {
            initGoogleSubscriptionUrlsFromJsonHalLinks();
        } catch (LinkNotInJsonException ex) {
            Log.e(LOG_TAG, ":: tryInitGoogleSubscriptionUrlsFromJsonHalLinks ::", ex);
        }
    }

    /**
     * Must only be called from the guarded path, because mEmbedded is dereferenced without a
     * check.
     */
    private void initGoogleSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        //Note: relies on initSubscriptionUrlsFromJsonHalLinks() having checked mEmbedded for null.
        initSubscriptionUrlsFromJsonHalLinks(mEmbedded.mGoogleSubscriptions);
    }

    /**
     * A null list is skipped. The first subscription that throws ends the loop, so later
     * subscriptions in the same list keep their URLs unset; for example, if the second of five
     * throws, the last three are not processed.
     */
    private void initSubscriptionUrlsFromJsonHalLinks(List<Subscription> subscriptions) throws LinkNotInJsonException {
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                subscription.initUrlsFromJsonHalLinks();
            }
        }
    }

    private void tryInitAmazonSubscriptionUrlsFromJsonHalLinks() {
        try {
            initAmazonSubscriptionUrlsFromJsonHalLinks();
        } catch (LinkNotInJsonException ex) {
            Log.e(LOG_TAG, ":: tryInitAmazonSubscriptionUrlsFromJsonHalLinks ::", ex);
        }
    }

    private void initAmazonSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        //Note: relies on initSubscriptionUrlsFromJsonHalLinks() having checked mEmbedded for null.
        initSubscriptionUrlsFromJsonHalLinks(mEmbedded.mAmazonSubscriptions);
    }

    /**
     * Lets a caller attach links to a user that was not parsed with a "_links" block, such as one
     * made by the constructor, so the URL getters stop throwing.
     */
    public void setLinks(UserLinks links){
        mLinks = links;
    }
}
