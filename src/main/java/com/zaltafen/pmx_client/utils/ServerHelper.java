/*
 * Builds HTTP requests for the app's server endpoints and runs each one as a background
 * RequestTask that reports to a caller's RequestListener. State shared by all requests is static:
 * instantiate() sets the ETag cache and default user agent, and the auth token and preview flag
 * are set separately. All three are read when a request is built, so changing them affects only
 * later requests. Most senders take a URL from ServerUrlHolder, build a POST or GET through
 * createPreparedRequest, and pass an optional JSON string as the task argument. The two edition
 * senders keep their task so callers can ask whether a fetch for the same URL is still running.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zaltafen.pmx_client.exceptions.LocationNotFoundException;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.requests.AbsRequest;
import com.zaltafen.server.communication.requests.GetRequest;
import com.zaltafen.server.communication.requests.GetRequestWithoutDefaultHeaders;
import com.zaltafen.server.communication.requests.PostRequest;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.server.communication.tools.RequestTask;
import com.zaltafen.server.communication.tools.Utils;

import java.io.Reader;
import java.util.Locale;

public class ServerHelper {
    private static final String LOG_TAG = ServerHelper.class.getSimpleName();

    /**
     * These environment tokens go into the user agent; the Amazon one replaces the default only
     * after setAmazonSpecificUserAgent is called.
     */
    private static final String USER_AGENT_ENVIRONMENT_ANDROID = "Android";
    private static final String USER_AGENT_ENVIRONMENT_AMAZON = "Android-Amazon";

    /**
     * Read at build time by createPreparedRequest, so a new token reaches only requests created
     * after setAuthToken.
     */
    private static String mAuthToken;
    /**
     * Null until instantiate or setAmazonSpecificUserAgent has run; requests built before then
     * carry a null user agent.
     */
    private static String mUserAgent;

    /**
     * Only the most recent task for each kind is kept, so each new send overwrites the reference
     * and earlier tasks are no longer tracked.
     */
    private static RequestTask<String, Reader> mEditionUrlRequestTask;
    private static RequestTask<String, Reader> mEditionJsonRequestTask;

    /**
     * Passed to every request from createPreparedRequest, but not to requests built without
     * default headers.
     */
    private static boolean mIsPreviewApp;

    /**
     * Call before sending any request, so the ETag cache has its context and the default Android
     * user agent is set.
     */
    public static void instantiate(Context context) {
        ETagCache.instantiate(context);
        mUserAgent = generateUserAgent(context, USER_AGENT_ENVIRONMENT_ANDROID);
    }

    /**
     * Example: package a.b, versionName 1.2 and versionCode 7 on Android 9 with locale en_US give
     * "a.b 1.2-7 (MODEL, Android 9, en_US)". The lookup fails before anything is appended, so a
     * NameNotFoundException leaves the result empty.
     */
    private static String generateUserAgent(Context context, String userAgentEnvironment) {
        StringBuilder builder = new StringBuilder();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            builder.append(pInfo.packageName).append(" ")
                    .append(pInfo.versionName).append("-").append(pInfo.versionCode).append(" (")
                    .append(Build.MODEL)
                    .append(", ").append(userAgentEnvironment).append(" ").append(Build.VERSION.RELEASE).append(", ")
                    .append(Locale.getDefault()).append(")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    public static void setAmazonSpecificUserAgent(Context context) {
        mUserAgent = generateUserAgent(context, USER_AGENT_ENVIRONMENT_AMAZON);
    }

    public static String getAuthToken() {
        return mAuthToken;
    }

    public static void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /**
     * If the account URL is unavailable, the error is logged and the request is still built with
     * an empty URL.
     */
    public static void sendCreateAccountRequest(String json, RequestListener<Reader> requestListener) {
        final String accountUrl = tryGetAccountUrl();
        printMethodCallIfDebug("::sendCreateAccountRequest:: ");
        // The JSON is handed to the task as its execution argument; senders without a body call
        // executeBackgroundTask without one.
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(accountUrl), requestListener), json);
    }

    private static PostRequest createPostRequest(String url) {
        return createPreparedRequest(PostRequest.class, url);
    }

    /**
     * Every authenticated request goes through here, so token, user agent, preview flag and
     * optional location are applied the same way. The cast relies on build(requestClass) creating
     * an instance of requestClass.
     */
    private static <Request extends AbsRequest<String, Reader>> Request createPreparedRequest(Class<Request> requestClass, String urlStr) {
        AbsRequest<String, Reader> request = new AbsRequest.Builder(urlStr)
                .addAuthToken(mAuthToken)
                .addUserAgent(mUserAgent)
                .isPreviewApp(mIsPreviewApp)
                .build(requestClass);
        trySetLocationToRequestIfNeeded(request);
        return (Request) request;
    }

    private static <Request extends AbsRequest<String, Reader>> void trySetLocationToRequestIfNeeded(Request request) {
        // Location is attached only when the branding flag gps_enabled is true.
        if (Branding.getBoolean("gps_enabled")) {
            trySetLocationToRequest(request);
        }
    }


    private static <Request extends AbsRequest<String, Reader>> void trySetLocationToRequest(Request request) {
        try {
            // If no last location is available, the exception is logged and the request is sent
            // without a location.
            request.setLocation(LocationHelper.getInstance().getLastLocation());
        } catch (LocationNotFoundException e) {
            Log.e(LOG_TAG, " :: trySetLocationToRequest :: ", e);
        }
    }

    public static void sendUpdateAccountRequest(String json, RequestListener<Reader> requestListener) {
        final String accountUrl = tryGetAccountUrl();
        printMethodCallIfDebug("::sendUpdateAccountRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createGetRequest(accountUrl), requestListener), json);
    }

    @NonNull
    private static GetRequest createGetRequest(String url) {
        return createPreparedRequest(GetRequest.class, url);
    }

    /**
     * Uses the base server URL rather than the account URL used by the create and update senders.
     */
    public static void sendProfileRequest(RequestListener<Reader> requestListener) {
        final String accountUrl = tryGetBaseServerUrl();
        printMethodCallIfDebug("::sendProfileRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createGetRequest(accountUrl), requestListener));
    }

    /**
     * Returns the initial empty string after logging when ServerUrlHolder throws, so callers never
     * see the exception.
     */
    private static String tryGetBaseServerUrl() {
        String requestUrl = "";
        try {
            requestUrl = ServerUrlHolder.getBaseServerUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return requestUrl;
    }

    private static String tryGetAccountUrl() {
        String accountUrl = "";
        try {
            accountUrl = ServerUrlHolder.getAccountUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return accountUrl;
    }

    /**
     * Unlike the account senders, a missing URL here throws ApiNotInitializedException to the
     * caller, and nothing is sent. The senders below follow the same pattern: URL, debug log, POST
     * or GET, execute.
     */
    public static void sendRegisterUserRequest(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String registerUrl = ServerUrlHolder.getRegistrationUrl();
        printMethodCallIfDebug("::sendRegisterUserRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(registerUrl), requestListener), json);
    }

    public static void sendLoginUserRequest(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String loginUrl = ServerUrlHolder.getLoginUrl();
        printMethodCallIfDebug("::sendLoginUserRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(loginUrl), requestListener), json);
    }

    public static void sendLogoutUserRequest(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String logoutUrl = ServerUrlHolder.getLogoutUrl();
        printMethodCallIfDebug("::sendLogoutUserRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(logoutUrl), requestListener), json);

    }

    public static void sendGoogleRestoreRequest(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String googleRestoreUrl = ServerUrlHolder.getGoogleRestoreUrl();
        printMethodCallIfDebug("::sendGoogleRestoreRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(googleRestoreUrl), requestListener), json);
    }

    public static void sendAmazonRestoreRequest(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String amazonRestoreUrl = ServerUrlHolder.getAmazonRestoreUrl();
        printMethodCallIfDebug("::sendAmazonRestoreRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(amazonRestoreUrl), requestListener), json);
    }

    public static void sendGCMRegistrationIdRequest(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String gcmRegisterUrl = ServerUrlHolder.getGCMRegisterIdUrl();
        printMethodCallIfDebug("::sendGCMRegistrationIdRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(gcmRegisterUrl), requestListener), json);
    }

    public static void sendGoogleCoverReceiptToServer(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String googlePurchaseUrl = ServerUrlHolder.getGooglePurchaseUrl();
        printMethodCallIfDebug("::sendGoogleCoverReceiptToServer:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(googlePurchaseUrl), requestListener), json);
    }

    public static void sendGoogleSubscriptionReceiptToServer(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String googleSubscriptionsUrl = ServerUrlHolder.getGoogleSubscriptionsUrl();
        printMethodCallIfDebug("::sendGoogleSubscriptionReceiptToServer:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(googleSubscriptionsUrl), requestListener), json);
    }

    public static void sendAmazonCoverPurchaseResponseToServer(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String amazonPurchaseUrl = ServerUrlHolder.getAmazonPurchaseUrl();
        printMethodCallIfDebug("::sendAmazonCoverPurchaseResponseToServer:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(amazonPurchaseUrl), requestListener), json);
    }

    public static void sendAmazonSubscriptionPurchaseResponseToServer(String json, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String amazonSubscriptionsUrl = ServerUrlHolder.getAmazonSubscriptionsUrl();
        printMethodCallIfDebug("::sendAmazonSubscriptionPurchaseResponseToServer:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(amazonSubscriptionsUrl), requestListener), json);
    }

    public static void sendEditionRequestUrlRequest(String url, RequestListener<Reader> requestListener) {
        // Drops the stored ETag for this URL before fetching, so the fetch starts without one kept
        // from an earlier response.
        ETagCache.removeETag(url);
        printMethodCallIfDebug("::sendEditionRequestUrlRequest:: ");
        // Kept so isEditionUrlRequestRunning can check it; a second call replaces it before the
        // first task has finished.
        mEditionUrlRequestTask = new RequestTask<>(createGetRequest(url), requestListener);
        Utils.executeBackgroundTask(mEditionUrlRequestTask);
    }

    public static boolean isEditionUrlRequestRunning(String url) {
        return isRequestRunning(mEditionUrlRequestTask, url);
    }

    private static boolean isRequestRunning(RequestTask<String, Reader> requestTask, String url) {
        // Example: if the task for URL u1 is running, asking with u2 gives false, and asking
        // before any send gives false because the task is null. url must not be null.
        return requestTask != null && requestTask.isRunning() && url.equals(requestTask.getRequestUrl());
    }

    public static void sendEditionJsonRequest(String url, RequestListener<Reader> requestListener) {
        printMethodCallIfDebug("::sendEditionJsonRequest:: ");
        // This request carries only the user agent: no auth token, preview flag or location.
        mEditionJsonRequestTask = new RequestTask<>(createGetRequestWithoutDefaultHeaders(url), requestListener);
        Utils.executeBackgroundTask(mEditionJsonRequestTask);
    }

    @NonNull
    private static GetRequestWithoutDefaultHeaders createGetRequestWithoutDefaultHeaders(String url) {
        return new AbsRequest.Builder(url)
                .addUserAgent(mUserAgent)
                .build(GetRequestWithoutDefaultHeaders.class);
    }

    public static boolean isEditionJsonRequestRunning(String url) {
        return isRequestRunning(mEditionJsonRequestTask, url);
    }

    public static void sendSimpleGetRequest(String url, RequestListener<Reader> requestListener) {
        printMethodCallIfDebug("::sendSimpleGetRequest:: ");
        // ServerPollingHelper polls through this method on each tick.
        Utils.executeBackgroundTask(new RequestTask<>(createGetRequest(url), requestListener));
    }

    public static void sendSimplePostRequest(String url, RequestListener<Reader> requestListener) {
        printMethodCallIfDebug("::sendSimplePostRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(url), requestListener));
    }

    public static void sendVoucherRequest(String request, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String voucherUrl = ServerUrlHolder.getVoucherUrl();
        printMethodCallIfDebug("::sendVoucherRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(voucherUrl), requestListener), request);
    }

    public static void sendSearchRequest(String request, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String searchUrl = ServerUrlHolder.getSearchUrl();
        printMethodCallIfDebug("::sendSearchRequest:: ");
        // The ETag is cleared after the URL is known, so every search goes out without a stored
        // validator.
        ETagCache.removeETag(searchUrl);
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(searchUrl), requestListener), request);
    }

    public static void sendPromotionRequest(RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String promotionUrl = ServerUrlHolder.getPromotionUrl();
        printMethodCallIfDebug("::sendPromotionRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createGetRequest(promotionUrl), requestListener));
    }

    public static void sendSMSPurchaseRequest(String request, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        final String smsPurchaseUrl = ServerUrlHolder.getSMSPurchaseUrl();
        printMethodCallIfDebug("::sendSMSPurchaseRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createPostRequest(smsPurchaseUrl), requestListener), request);
    }

    public static void sendCoverRequest(long coverId, RequestListener<Reader> coverRequestListener)
            throws ApiNotInitializedException {
        // The cover id is turned into part of the URL by ServerUrlHolder.
        final String coverUrl = ServerUrlHolder.getCoverUrl(coverId);
        printMethodCallIfDebug("::sendCoverRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createGetRequest(coverUrl), coverRequestListener));
    }

    public static void sendArticlesRequest(RequestListener<Reader> articlesListener) throws ApiNotInitializedException {
        final String articlesUrl = ServerUrlHolder.getArticlesUrl();
        // This is the only sender that also logs the resolved URL.
        printMethodCallIfDebug("::sendArticlesRequest:: " + articlesUrl);
        Utils.executeBackgroundTask(new RequestTask<>(createGetRequest(articlesUrl), articlesListener));
    }

    public static void sendPlacesRequest(RequestListener<Reader> placesListener) throws ApiNotInitializedException {
        final String placesUrl = ServerUrlHolder.getPlacesUrl();
        printMethodCallIfDebug("::sendPlacesRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createGetRequest(placesUrl), placesListener));
    }

    public static void sendCheckPlaceAtLocationRequest(RequestListener<Reader> checkPlacesListener) throws ApiNotInitializedException {
        final String placesCheckUrl = ServerUrlHolder.getPlacesCheckUrl();
        // Cleared each time, so every location check is fetched without a stored ETag.
        ETagCache.removeETag(placesCheckUrl);
        printMethodCallIfDebug("::sendCheckPlaceAtLocationRequest:: ");
        Utils.executeBackgroundTask(new RequestTask<>(createGetRequest(placesCheckUrl), checkPlacesListener));
    }

    public static void printMethodCallIfDebug(String methodName) {
        DebugLogger.d(methodName);
    }

    public static void setIsPreviewApp(boolean isPreviewApp) {
        mIsPreviewApp = isPreviewApp;
    }
}
