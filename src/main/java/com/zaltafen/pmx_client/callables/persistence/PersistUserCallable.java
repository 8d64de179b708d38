/*
 * Runs the post-login persistence for a user object. It stores the auth token in preferences,
 * ServerHelper and DownloadManager, saves the public user ID, and then persists the subscription
 * lists for store types 0, 1 and 2, each through its own PersistSubscriptionsCallable. Finally it
 * reads the stored ApiUrls, overwrites each link that the user JSON provides, and writes the
 * object back. A failure in one subscription list or one link is logged and does not stop the
 * others.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.concurrent.Callable;

public class PersistUserCallable implements Callable<Void>
{
    //==================================================================================================
    // Class Data
    //==================================================================================================
    private static final String LOG_TAG = "PersistUserCallable";

    //==================================================================================================
    // Data
    //==================================================================================================
    private final User mUser;

    //==================================================================================================
    // Constructor
    //==================================================================================================
    public PersistUserCallable(User user)
    {
        mUser = user;
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    public Void call() throws Exception
    {
        // The same token is pushed to three places before anything else runs, so the later steps
        // run with the new token already in place.
        PreferencesHelper.setAuthToken(mUser.mAuthToken);
        ServerHelper.setAuthToken(mUser.mAuthToken);
        DownloadManager.getInstance().setAuthToken(mUser.mAuthToken);

        PreferencesHelper.setPublicUserId(mUser.mPublicId);

        // The three store types run in this fixed order. Each is wrapped in its own try, so an
        // exception in one list does not skip the others.
        tryPersistGoogleSubscriptions();
        tryPersistAmazonSubscriptions();
        tryPersistOtherSubscriptions();

        // Runs after the subscriptions. Unlike those steps, it has no catch around it, so an
        // exception other than LinkNotInJsonException from its steps propagates out of call.
        persistUserLinks();

        return null;
    }

    //==================================================================================================
    // Private Methods
    //==================================================================================================
    private void tryPersistGoogleSubscriptions()
    {
        try
        {
            // The subscription list is read from the user's JSON inside the try, so a parse
            // failure is logged here just like a persistence failure.
            new PersistSubscriptionsCallable(mUser.getGoogleSubscriptionsFromJson(), 0).call();
        }
        catch (Exception e)
        {
            // Appends the exception to the message and also passes it as the throwable, so both
            // the text and the stack trace end up in the log.
            Log.e(LOG_TAG, ":: tryPersistGoogleSubscriptions ::" + e, e);
        }
    }

    private void tryPersistAmazonSubscriptions()
    {
        try
        {
            new PersistSubscriptionsCallable(mUser.getAmazonSubscriptionsFromJson(), 1).call();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryPersistAmazonSubscriptions ::" + e, e);
        }
    }

    private void tryPersistOtherSubscriptions()
    {
        try
        {
            new PersistSubscriptionsCallable(mUser.getOtherSubscriptionsFromJson(), 2).call();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryPersistOtherSubscriptions ::" + e, e);
        }
    }

    private void persistUserLinks()
    {
        // The stored URLs are loaded first and changed in place. If a link is missing from the
        // user JSON, the value already stored for it is kept rather than cleared.
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();

        trySetGooglePurchaseUrl(apiUrls);
        trySetGoogleSubscriptionUrl(apiUrls);
        trySetAmazonPurchaseUrl(apiUrls);
        trySetAmazonSubscriptionUrl(apiUrls);

        trySetGoogleRestoreUrl(apiUrls);
        trySetAmazonRestoreUrl(apiUrls);

        trySetLoginUrl(apiUrls);
        trySetLogoutUrl(apiUrls);
        trySetRegisterUrl(apiUrls);

        trySetGCMRegisterIdUrl(apiUrls);

        // Writes the combined object back once, after every setter has run, including the ones
        // that failed.
        PreferencesHelper.setApiUrls(apiUrls);
    }

    private void trySetGooglePurchaseUrl(ApiUrls apiUrls)
    {
        try
        {
            // Only LinkNotInJsonException is caught. The field keeps its old value and only the
            // message is logged, without a stack trace. The same pattern repeats in each link
            // setter below.
            apiUrls.mGooglePurchasesUrl = mUser.getGooglePurchasesUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetGooglePurchaseUrl ::" + e.getMessage());
        }
    }

    private void trySetGoogleSubscriptionUrl(ApiUrls apiUrls)
    {
        try
        {
            apiUrls.mGoogleSubscriptionsUrl = mUser.getGoogleSubscriptionUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetGoogleSubscriptionUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonPurchaseUrl(ApiUrls apiUrls)
    {
        try
        {
            apiUrls.mAmazonPurchasesUrl = mUser.getAmazonPurchasesUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetAmazonPurchaseUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonSubscriptionUrl(ApiUrls apiUrls)
    {
        try
        {
            apiUrls.mAmazonSubscriptionsUrl = mUser.getAmazonSubscriptionUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetAmazonSubscriptionUrl ::" + e.getMessage());
        }
    }

    private void trySetGoogleRestoreUrl(ApiUrls apiUrls)
    {
        try
        {
            apiUrls.mGoogleRestoreUrl = mUser.getGoogleRestoreUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetGoogleRestoreUrl ::" + e.getMessage());
        }
    }

    private void trySetAmazonRestoreUrl(ApiUrls apiUrls)
    {
        try
        {
            apiUrls.mAmazonRestoreUrl = mUser.getAmazonRestoreUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetAmazonRestoreUrl ::" + e.getMessage());
        }
    }

    private void trySetLoginUrl(ApiUrls apiUrls)
    {
        try
        {
            apiUrls.mLoginUrl = mUser.getLoginUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetLoginUrl ::" + e.getMessage());
        }
    }

    private void trySetLogoutUrl(ApiUrls apiUrls)
    {
        try
        {
            apiUrls.mLogoutUrl = mUser.getLogoutUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetLogoutUrl ::" + e.getMessage());
        }
    }

    private void trySetRegisterUrl(ApiUrls apiUrls)
    {
        try
        {
            apiUrls.mRegisterUrl = mUser.getRegisterUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetRegisterUrl ::" + e.getMessage());
        }
    }

    private void trySetGCMRegisterIdUrl(ApiUrls apiUrls)
    {
        try
        {
            // This is the last link copied before the combined URLs are written back.
            apiUrls.mGCMRegisterIdUrl = mUser.getGCMRegisterIdUrl();
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: trySetGCMRegisterIdUrl ::" + e.getMessage());
        }
    }
}
