/*
 * Holds process-wide endpoint settings in two static fields: a base server URL, from which the
 * account and ping URLs are built, and an ApiUrls object whose fields most getters return
 * unchanged. setBaseServerUrl and setApiUrls must run before the matching getters are used.
 * Getters built on the base throw BaseServerUrlException while it is null or empty, and getters
 * backed by ApiUrls throw ApiNotInitializedException when either the object or the field they read
 * is null. The single-cover and cover-list URLs are derived from the covers URL by rewriting its
 * ".json" ending or adding a categories query.
 */
package com.zaltafen.server.communication;

import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.List;
import java.util.Locale;

/**
 * All members are static, so every instance and caller shares the same two settings.
 */
public class ServerUrlHolder {
    /**
     * Null until setApiUrls succeeds; isApiUrlsSet reports whether it has been assigned.
     */
    private static ApiUrls mApiUrls;
    /**
     * Stored with the locale placeholder already replaced.
     */
    private static String mBaseServerUrl;
    private static final String LOCALE_PLACEHOLDER = "%locale%";
    private static final String ACCOUNT = "account";
    private static final String PATH_PING_CRYPTIC = "f6wn873p6jnt0o1rresgpdwzaxxx1ayzlialj3nwx2a0ca";
    private static final String PATH_PINGS = "pings";
    private static final String ORIGINAL_USER_TOKEN = "original_user_token";

    public ServerUrlHolder() {
    }

    public static String getAccountUrl() throws BaseServerUrlException {
        return getAccountUrlBuilder().build().toString();
    }

    public static String getAccountUrl(String originalUserToken) throws BaseServerUrlException {
        Builder builder = getAccountUrlBuilder();
        // Uri.Builder encodes the token value before adding it as the original_user_token query
        // parameter.
        builder.appendQueryParameter("original_user_token", originalUserToken);
        return builder.build().toString();
    }

    private static Builder getAccountUrlBuilder() throws BaseServerUrlException {
        // buildUpon keeps the base's existing path, so a base ending in "/v2/en" gives an account
        // URL ending in "/v2/en/account".
        Builder uriBuilder = Uri.parse(getBaseServerUrl()).buildUpon();
        uriBuilder.appendPath("account");
        return uriBuilder;
    }

    public static void setBaseServerUrl(String baseServerUrl) throws BaseServerUrlException {
        // Null or empty input is rejected and leaves the previous base unchanged.
        if(TextUtils.isEmpty(baseServerUrl)) {
            throw new BaseServerUrlException();
        } else {
            // With a German default locale, every "%locale%" becomes "de". The substitution
            // happens only here, so a later locale change takes effect only after this method is
            // called again.
            mBaseServerUrl = baseServerUrl.replace("%locale%", Locale.getDefault().getLanguage());
        }
    }

    public static String getBaseServerUrl() throws BaseServerUrlException {
        if(TextUtils.isEmpty(mBaseServerUrl)) {
            throw new BaseServerUrlException();
        } else {
            return mBaseServerUrl;
        }
    }

    public static void setApiUrls(ApiUrls apiUrls) throws ApiNotInitializedException {
        // The field is assigned before the check, so passing null clears an earlier value and then
        // throws.
        mApiUrls = apiUrls;
        checkIfApiUrlIsNull();
    }

    public static boolean isApiUrlsSet() {
        return mApiUrls != null;
    }

    public static String getRegistrationUrl() throws ApiNotInitializedException {
        // Every ApiUrls-backed getter makes the same two checks, first that ApiUrls is set and
        // then that its own field is set, and each uses its own message.
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mRegisterUrl, "Registration Url is not available");
        return mApiUrls.mRegisterUrl;
    }

    public static String getLoginUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mLoginUrl, "Login Url is not available");
        return mApiUrls.mLoginUrl;
    }

    public static String getLogoutUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mLogoutUrl, "Logout Url is not available");
        return mApiUrls.mLogoutUrl;
    }

    public static String getGCMRegisterIdUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mGCMRegisterIdUrl, "GCM Registration Url is not available");
        return mApiUrls.mGCMRegisterIdUrl;
    }

    public static String getVoucherUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mVouchersUrl, "Voucher Url is not available");
        return mApiUrls.mVouchersUrl;
    }

    public static String getGoogleSubscriptionsUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mGoogleSubscriptionsUrl, "Google Subscription Url is not available");
        return mApiUrls.mGoogleSubscriptionsUrl;
    }

    public static String getGooglePurchaseUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mGooglePurchasesUrl, "Google Purchase Url is not available");
        return mApiUrls.mGooglePurchasesUrl;
    }

    public static String getAmazonSubscriptionsUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mAmazonSubscriptionsUrl, "Amazon Subsciptions Url is not available");
        return mApiUrls.mAmazonSubscriptionsUrl;
    }

    public static String getAmazonPurchaseUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mAmazonPurchasesUrl, "Amazon Purchase Url is not available");
        return mApiUrls.mAmazonPurchasesUrl;
    }

    public static String getGoogleRestoreUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mGoogleRestoreUrl, "Google restore Url is not available");
        return mApiUrls.mGoogleRestoreUrl;
    }

    public static String getAmazonRestoreUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mAmazonRestoreUrl, "Amazon restore Url is not available");
        return mApiUrls.mAmazonRestoreUrl;
    }

    public static String getSearchUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mSearchUrl, "Search Url is not available");
        return mApiUrls.mSearchUrl;
    }

    /**
     * Shared first check for every ApiUrls-backed getter, with a message that is the same for all
     * of them.
     */
    private static void checkIfApiUrlIsNull() throws ApiNotInitializedException {
        if(mApiUrls == null) {
            throw new ApiNotInitializedException("App is not initialised correctly");
        }
    }

    private static void checkIfNull(Object object, String message) throws ApiNotInitializedException {
        if(object == null) {
            throw new ApiNotInitializedException(message);
        }
    }

    public static String getPingUrl() throws BaseServerUrlException {
        String url = getBaseServerUrl();
        url = url.substring(0, url.indexOf(".com/") + 4);
        Builder uriBuilder = Uri.parse(url).buildUpon();
        // The two fixed segments are appended in this order directly after the host.
        uriBuilder.appendPath("f6wn873p6jnt0o1rresgpdwzaxxx1ayzlialj3nwx2a0ca");
        uriBuilder.appendPath("pings");
        return uriBuilder.build().toString();
    }

    public static String getPromotionUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mPromotionUrl, "Promotion Url is not available");
        return mApiUrls.mPromotionUrl;
    }

    public static String getCoverUrl(long coverId) throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mCoversUrl, "Covers Url is not available");
        // Every ".json" in the covers URL is replaced, so a URL ending in "/covers.json" with id
        // 42 becomes one ending in "/covers/42.json".
        return mApiUrls.mCoversUrl.replace(".json", "/" + coverId + ".json");
    }

    public static String getCoversUrl(List<Long> categoryIds) throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mCoversUrl, "Covers Url is not available");
        Builder uriBuilder = Uri.parse(mApiUrls.mCoversUrl).buildUpon();
        // An empty list leaves the covers URL without a categories parameter.
        appendCategoryIdsIfNeeded(uriBuilder, categoryIds);
        return uriBuilder.build().toString();
    }

    private static void appendCategoryIdsIfNeeded(Builder uriBuilder, List<Long> categoryIds) {
        // isEmpty is called directly, so categoryIds must not be null.
        if(!categoryIds.isEmpty()) {
            uriBuilder.appendQueryParameter("categories", getCategoryIdsAsString(categoryIds));
        }

    }

    private static String getCategoryIdsAsString(List<Long> mCategoryIds) {
        // Joins the ids with commas and no spaces: [3, 7, 12] gives "3,7,12", a single id gives
        // just that id, and an empty list gives "".
        String catIds = "";
        boolean isFirst = true;

        for(Long categoryId : mCategoryIds) {
            // Unboxing here throws NullPointerException if the list holds a null element.
            long catId = categoryId;
            if(!isFirst) {
                catIds = catIds + ",";
            }
            catIds = catIds + catId;

            isFirst = false;
        }

        return catIds;
    }

    public static String getArticlesUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mArticlesUrl, "Articles Url is not available");
        return mApiUrls.mArticlesUrl;
    }

    public static String getSectionsUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mSectionsUrl, "Sections Url is not available");
        return mApiUrls.mSectionsUrl;
    }

    public static String getPlacesUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mPlacesUrl, "Places Url is not available");
        return mApiUrls.mPlacesUrl;
    }

    public static String getPlacesCheckUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        checkIfNull(mApiUrls.mPlacesCheckUrl, "Places Check Url is not available");
        return mApiUrls.mPlacesCheckUrl;
    }

    public static String getSMSPurchaseUrl() {
        // Returns a fixed string. It reads neither the base URL nor ApiUrls and never throws.
        return "https://delivery.staging.cloud.example/v4/en/APP_ID/account/vodafone_purchases";
    }
}
