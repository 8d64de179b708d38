/*
 * Client-side front end for a bound DownloadService. Constructing it binds the service through the
 * application context. Once connected, it wraps the service binder in a DownloadManagerMessenger
 * and registers a local Messenger so the service can reply. Every public request goes through that
 * messenger only while bound and is silently dropped otherwise, including calls made before the
 * connect callback arrives. Replies are decoded by their what code and reposted on the shared
 * event bus as typed events. getInstance creates the static instance lazily, and instantiate
 * creates it explicitly.
 */
package com.zaltafen.pmx_client.utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.download.messengers.AutoReplyMessageListener;
import com.zaltafen.pmx_client.utils.download.messengers.DownloadManagerMessenger;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadStartedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionPersistingFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionUpdatedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PagesParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;

import java.util.ArrayList;

public class DownloadManager {

    private static final String LOG_TAG = "DownloadManager";

    /**
     * instantiate replaces this reference, and each new instance starts its own bind in its
     * constructor.
     */
    private static DownloadManager mInstance;

    private DownloadManagerMessenger mMessenger;
    /**
     * Gates every request; it is false between construction and onServiceConnected, after a
     * disconnect, and after unbindService.
     */
    private boolean mIsBound;
    private ServiceConnection mServiceConnection;

    /**
     * Binding starts here, so PMXApplication must already have an instance when the first
     * DownloadManager is created.
     */
    public DownloadManager() {
        setUpServiceConnection();
    }

    public static void instantiate() {
        mInstance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        // The first call creates the instance and starts binding; isReady tells whether that has
        // happened without starting it.
        if (mInstance == null) instantiate();
        return mInstance;
    }

    public static boolean isReady() {
        return mInstance != null;
    }

    /**
     * Will initialize the service connection object and start binding to a
     * {@link DownloadService}.
     */
    private void setUpServiceConnection() {
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Requests become no-ops until onServiceConnected runs again and registers a fresh
                // reply receiver.
                mMessenger = null;
                mIsBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mMessenger = new DownloadManagerMessenger();
                mMessenger.setMessenger(new Messenger(service));
                // The reply receiver is registered before mIsBound is set, so no request is
                // forwarded before the service has somewhere to send replies.
                mMessenger.invokeRegisterMessageReceiver(createMessageReceiver());
                mIsBound = true;
            }
        };
        bindDownloadService();
    }

    private Messenger createMessageReceiver() {
        // Created inside onServiceConnected, which Android calls on the main thread, so replies
        // are handled and events are posted on that thread's looper.
        return new Messenger(new Handler() {
            @Override
            public void handleMessage(Message message) {
                tryInvokeReceivedMessageData(message);
            }
        });
    }

    private void tryInvokeReceivedMessageData(Message message) {
        try {
            invokeReceivedMessageData(message);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInvokeReceivedMessageData ::", e);
        }
    }

    /**
     * Handles messages received from the {@link DownloadService} and posts them as events.
     */
    private void invokeReceivedMessageData(Message message) throws ClassNotFoundException {
        // Codes run from 1000 to 1016, and any other code is ignored. Each payload is decoded to
        // the class given to getData. For example, a 1009 message carrying an edition id as a Long
        // becomes an EditionDownloadFinishedEvent with that id. Codes 1004, 1012, 1014 and 1015
        // carry no payload.
        switch (message.what) {
            case 1000: {
                // The only code that calls back into the service instead of posting an event.
                mMessenger.invokeHandleExecuteEditionDownloadsAsync();
                break;
            }
            case 1001: {
                EventBusProvider.getInstance().post(new EditionDidNotChangeEvent(mMessenger.getData(message, Edition.class)));
                break;
            }
            case 1002: {
                EventBusProvider.getInstance().post(new EditionParsedEvent(mMessenger.getData(message, Edition.class)));
                break;
            }
            case 1003: {
                // Decoded as a raw ArrayList, so the element type is not checked here.
                EventBusProvider.getInstance().post(new PagesParsedEvent(mMessenger.getData(message, ArrayList.class)));
                break;
            }
            case 1004: {
                EventBusProvider.getInstance().post(new EditionPersistingFailedEvent());
                break;
            }
            case 1005: {
                EventBusProvider.getInstance().post(new PageThumbnailDownloadFinishedEvent(mMessenger.getData(message, PageThumbnailDownloadCallable.class)));
                break;
            }
            case 1006: {
                EventBusProvider.getInstance().post(new PageDownloadedEvent(mMessenger.getData(message, PageDownloadCallable.class)));
                break;
            }
            case 1007: {
                EventBusProvider.getInstance().post(new WidgetDownloadedEvent(mMessenger.getData(message, WidgetDownloadCallable.class)));
                break;
            }
            case 1008: {
                EventBusProvider.getInstance().post(new WidgetDownloadFailedEvent(mMessenger.getData(message, WidgetDownloadCallable.class)));
                break;
            }
            case 1009: {
                EventBusProvider.getInstance().post(new EditionDownloadFinishedEvent(mMessenger.getData(message, Long.class)));
                break;
            }
            case 1010: {
                EventBusProvider.getInstance().post(new EditionRequestFailedEvent(mMessenger.getData(message, String.class)));
                break;
            }
            case 1011: {
                EventBusProvider.getInstance().post(new EditionDownloadInitializedEvent(mMessenger.getData(message, Long.class)));
                break;
            }
            case 1012: {
                EventBusProvider.getInstance().post(new EditionDownloadFailedEvent());
                break;
            }
            case 1013: {
                EventBusProvider.getInstance().post(new EditionUpdatedEvent(mMessenger.getData(message, Long.class)));
                break;
            }
            case 1014: {
                EventBusProvider.getInstance().post(new EditionDownloadCancelledEvent());
                break;
            }
            case 1015: {
                EventBusProvider.getInstance().post(new CompleteEditionDownloadStartedEvent());
                break;
            }
            case 1016: {
                EventBusProvider.getInstance().post(new CompleteEditionDownloadFailedEvent(mMessenger.getData(message, Long.class)));
                break;
            }
        }
    }

    /**
     * Kick off binding to the {@link DownloadService}
     */
    private void bindDownloadService() {
        Context context = PMXApplication.getInstance().getApplicationContext();
        // BIND_AUTO_CREATE creates the service if it is not running; using the application context
        // ties the binding to the app rather than to any activity.
        context.bindService(
                new Intent(context, DownloadService.class),
                mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void startEditionDownloadAsyncIfNetwork(Cover edition) {
        // Offline, only the edition id is handed to the service and no download starts, so the
        // edition must not be null there; online, the whole cover is sent so the service can start
        // the download.
        if (mIsBound) {
            if (!NetworkHelper.isNetworkAvailable())
                mMessenger.invokeSetActiveEditionId(edition.mEditionId);
            else
                mMessenger.invokeStartEditionDownloadAsync(edition);
        }
    }

    public void handleDownloadSeparatePageAsync(Page page) {
        if (mIsBound)
            mMessenger.invokeHandleDownloadSeparatePageAsync(page);
    }

    public void downloadSeparateWidgetAsync(Widget widget, AutoReplyMessageListener<Widget> callback) {
        if (mIsBound)
            mMessenger.invokeDownloadSeparateWidgetAsync(widget, callback);
    }

    public void cancelEditionDownload(long editionId) {
        if (mIsBound)
            mMessenger.invokeCancelEditionDownload(editionId);
    }

    public void cancelEditionUpdaterIfRunning() {
        if (mIsBound)
            mMessenger.invokeCancelEditionUpdaterIfRunning();
    }

    public void handleNetworkConnectionChangedAsync() {
        if (mIsBound)
            mMessenger.invokeNetworkConnectionChangedAsync();
    }

    /**
     * When not bound, the receiver is not called at all, so a caller waiting for this answer gets
     * nothing.
     */
    public void isDownloadInProgress(long editionId, AutoReplyMessageListener<Boolean> dataReceiver) {
        if (mIsBound)
            mMessenger.isDownloadInProgress(editionId, dataReceiver);
    }

    public void isEditionUpdaterRunning(AutoReplyMessageListener<Boolean> dataReceiver) {
        if (mIsBound)
            mMessenger.isEditionUpdaterRunning(dataReceiver);
    }

    public void handleDownloadForEditionDeletion(long editionId) {
        if (mIsBound)
            mMessenger.invokeHandleDownloadForEditionDeletion(editionId);
    }

    /**
     * mIsBound is cleared here because Android does not call onServiceDisconnected for a voluntary
     * unbind. Nothing in this class binds again, so afterwards this instance forwards no requests;
     * only a new instance binds.
     */
    public void unbindService() {
        if (mIsBound) {
            Context context = PMXApplication.getInstance().getApplicationContext();
            context.unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    /**
     * Like the other settings below, this is lost if sent before the connection is up, and it is
     * not replayed on connect.
     */
    public void setShouldDownloadPdf(boolean isActive) {
        if (mIsBound)
            mMessenger.invokeSetShouldDownloadPdf(isActive);
    }

    public void setShouldDownloadOnlyViaWifi(boolean isActive) {
        if (mIsBound)
            mMessenger.invokeSetShouldDownloadOnlyViaWifi(isActive);
    }

    public void setKeepUnpublishedDownloads(boolean isActive) {
        if (mIsBound)
            mMessenger.invokeSetShouldKeepUnpublishedDownloads(isActive);
    }

    public void setAuthToken(String authToken) {
        if (mIsBound)
            mMessenger.invokeSetAuthToken(authToken);
    }

    public void setCdnUrl(String cdnUrl) {
        if (mIsBound)
            mMessenger.invokeSetCdnUrl(cdnUrl);
    }


}
