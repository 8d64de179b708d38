package com.zaltafen.server.communication.tools;

/**
 * The API URLs the app collects from the _links of the user and the profile; stored as JSON in the
 * preferences and handed to ServerUrlHolder. A link the server has not sent yet stays null.
 */
public class ApiUrls
{
    /**
     * The fields have no accessors and are read and written directly. Because the object is stored
     * as JSON, a renamed field may no longer match what an earlier run saved.
     */
    public String mProfileIconUrl;
    public String mVouchersUrl;
    public String mGCMRegisterIdUrl;
    public String mSearchUrl;
    public String mPromotionUrl;
    public String mCoversUrl;
    public String mArticlesUrl;
    public String mSectionsUrl;
    public String mPlacesUrl;
    public String mPlacesCheckUrl;
    public String mLoginUrl;
    public String mLogoutUrl;
    public String mRegisterUrl;
    public String mGooglePurchasesUrl;
    public String mGoogleSubscriptionsUrl;
    public String mAmazonPurchasesUrl;
    public String mAmazonSubscriptionsUrl;
    public String mGoogleRestoreUrl;
    public String mAmazonRestoreUrl;
}
