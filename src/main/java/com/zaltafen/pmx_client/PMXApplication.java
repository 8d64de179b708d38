/*
 * Application subclass that brings up the app's singletons and libraries in a fixed order in
 * onCreate. It then exposes the application context, cached display metrics and a shared Volley
 * image loader through static getters. The static fields are only filled by onCreate, so
 * getInstance and getImageLoader return null if called before it runs. Branding and
 * PreferencesHelper are set up before the steps that read their values, such as the thread-pool
 * tuning, the server settings and the encryption key.
 */
package com.zaltafen.pmx_client;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.NetworkStateReceiver;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.crashreport.ExceptionHandler;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.BitmapLruCache;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.util.concurrent.ThreadPoolExecutor;

public class PMXApplication extends MultiDexApplication {
    private static final String LOG_TAG = PMXApplication.class.getSimpleName();

    private static DisplayMetrics mDisplayMetrics;
    private static Application mApplication;
    private static ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so that helpers created below can already reach the context through
        // getInstance.
        mApplication = this;
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        InstanceStateHelper.instantiate();
        Toaster.instantiate(this);
        Branding.instantiate(this);
        PreferencesHelper.instantiate();
        DatabaseAdapter.getInstance();
        LocationHelper.instantiate(this);

        initAsyncTaskThreadPoolExecutor();
        initImageLoader();
        initServerCommunication();
        InAppBillingHelper.getInstance();

        registerNetworkStateReceiver();

        handleExceptionHandler();

        EncryptionHelper.setEncryptionKey(PreferencesHelper.getEncryptionKey());
    }

    private void initAsyncTaskThreadPoolExecutor() {
        // With CallerRunsPolicy, a task rejected by AsyncTask's shared pool because threads and
        // queue are full runs on the submitting thread instead of throwing
        // RejectedExecutionException.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

        // Outside testing builds the core size is raised to the maximum. A ThreadPoolExecutor only
        // adds threads beyond its core size once the queue is full, so this lets tasks start on
        // new threads up to the limit instead of waiting in the queue.
        if (!Branding.isTestingApp())
            executor.setCorePoolSize(executor.getMaximumPoolSize());
    }

    private void initImageLoader() {
        // One request queue serves the whole app; the loader keeps fetched bitmaps in a
        // BitmapLruCache.
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
    }

    private void initServerCommunication() {
        // Runs before ServerHelper is set up; if the branding base_url is rejected, the error is
        // only logged and startup continues.
        trySetBaseServerUrl();
        ServerHelper.instantiate(this);
        handleAmazonSpecificUserAgent();
        // Restores the auth token saved in preferences into ServerHelper.
        ServerHelper.setAuthToken(PreferencesHelper.getAuthToken());
        // Preview mode follows the branding debug flag.
        ServerHelper.setIsPreviewApp(Branding.isDebug());
        DebugLogger.setIsInDebugMode(Branding.isDebugLoggingEnabled());
    }

    private void handleAmazonSpecificUserAgent() {
        if (Branding.isAmazonAppStore())
            ServerHelper.setAmazonSpecificUserAgent(this);
    }

    private void trySetBaseServerUrl() {
        try {
            ServerUrlHolder.setBaseServerUrl(Branding.getString("base_url"));
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, ":: trySetBaseServerUrl :: " + e.getMessage(), e);
        }
    }

    private void registerNetworkStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new NetworkStateReceiver(), intentFilter);
    }

    private void handleExceptionHandler() {
        // The crash handler is installed in every build except development builds.
        if (!Branding.isDevelopmentApp())
            ExceptionHandler.register();
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Fetched lazily on the first call and then reused for every later call.
        if (mDisplayMetrics == null)
            mDisplayMetrics = getInstance().getResources().getDisplayMetrics();

        return mDisplayMetrics;
    }

    /**
     * Returns the Application stored in onCreate, typed as Context.
     */
    public static Context getInstance() {
        return mApplication;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
