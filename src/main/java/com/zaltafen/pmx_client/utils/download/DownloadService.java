/*
 * Runs as a bound Android service that takes integer-coded commands from a client Messenger,
 * fetches edition metadata, and downloads an edition's page thumbnails, pages and widgets,
 * reporting each step back through DownloadServiceMessenger. Each edition id maps to its own
 * DownloadQueue in a concurrent map, and a single shared CallableExecutor runs the queued
 * DownloadCallables. The executor's listener sends finished and failed callables to fresh threads,
 * where they are retried, have their queue removed, or trigger notifications. A request-edition
 * command (2002) calls the cover's request URL; the response either follows the unchanged path
 * (HTTP 304 or same JSON URL) or goes to EditionUpdater, whose callbacks lead into initDownloads
 * and then into polling the queue into the executor. mActiveEditionId is shared state that several
 * of these paths overwrite, and the 2000 command hands the client's replyTo messenger to
 * DownloadServiceMessenger.
 */
package com.zaltafen.pmx_client.utils.download;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CancellationException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.listener.CallableExecutorListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.DownloadableFile;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.updaters.EditionUpdater;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.messengers.DownloadServiceMessenger;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Work arrives only through the Messenger returned by onBind, since onStartCommand does nothing.
 * Most handlers move onto new threads, so the map, the queues and the active-id field are read and
 * written from several threads at once.
 */
public class DownloadService extends Service {

    /**
     * Limit used in two places: a DownloadCallable whose getRetryAmount is 0 or 1 is re-queued
     * after an executor failure, but one at 2 is not; the same value also caps the service-wide
     * mDownloadRetryCounter in handleDownloadRetryCounter.
     */
    public static final int DOWNLOAD_RETRY_AMOUT = 2;

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    /**
     * First constructor argument of the shared CallableExecutor created in the service
     * constructor.
     */
    private static final int PARALLEL_DOWNLOADS_AMOUNT = 4;

    /**
     * Width handed to ImageUtils.getSizedImageUrlByWidth when a thumbnail URL is built from a
     * page's JPG URL.
     */
    private static final int PAGE_THUMBNAIL_WIDTH = 200;

    /**
     * One DownloadQueue per edition id. Entries are put only by initDownloads and removed when a
     * queue drains, hits its retry limit, or is cancelled. getDownloadQueue never stores into this
     * map, so a missing id yields a detached empty queue rather than null.
     */
    private Map<Long, DownloadQueue> mDownloadMap = new ConcurrentHashMap<>();

    /**
     * A single updater instance that is reconfigured for each edition request; see
     * requestEditionUpdate.
     */
    private EditionUpdater mEditionUpdater;
    private DownloadServiceMessenger mMessenger;
    /**
     * Shared by every edition, so cancel() and isEmpty() describe all in-flight downloads, not one
     * edition's.
     */
    private CallableExecutor<Void, DownloadCallable> mDownloadExecutor;

    /**
     * Written by startEditionDownload, handleFileDownloadsForEdition,
     * executeRemainingCallablesIfPossible and setActiveEditionId, and 0 until the first write. It
     * is read to stop the previous edition, to drop stale edition responses and to clean up after
     * an updater cancel.
     */
    private long mActiveEditionId;
    /**
     * Counts failed submissions in tryHandleFileDownload across all editions and is reset to 0
     * once it reaches DOWNLOAD_RETRY_AMOUT.
     */
    private int mDownloadRetryCounter;

    /**
     * Last cover request URL; its ETag is removed in cancelEditionUpdaterIfRunning.
     */
    private String mEditionRequestUrl;

    /**
     * Android creates services through this public no-argument constructor; the other constructor
     * takes the updater as a parameter.
     */
    public DownloadService() {
        this(new EditionUpdater());
    }

    /**
     * The executor and its listener are built here, before any message can arrive, so every later
     * submission reports back through the same listener.
     */
    public DownloadService(EditionUpdater editionUpdater) {
        mEditionUpdater = editionUpdater;
        CallableExecutorListener listener = createDownloadExecutorListener();
        mDownloadExecutor = new CallableExecutor<>(PARALLEL_DOWNLOADS_AMOUNT, listener);
        mMessenger = new DownloadServiceMessenger();
    }

    /**
     * A finished callable is handled on a new thread. A failed one is retried on a new thread, and
     * when the exception is the project's CancellationException the edition folder is also
     * deleted. A cancelled one deletes its edition folder and tells the client the edition
     * download was cancelled.
     */
    private CallableExecutorListener createDownloadExecutorListener() {
        return new CallableExecutorListener<DownloadCallable>() {
            @Override
            public void onExecutionFinished(DownloadCallable downloadCallable) {
                handleDownloadFinishedAsync(downloadCallable);
            }

            @Override
            public void onExecutionFailed(DownloadCallable downloadCallable, Exception exception) {
                handleDownloadFailedAsync(downloadCallable);
                tryDeleteEditionIfDownloadCancelled(downloadCallable, exception);
            }

            @Override
            public void onExecutionCancelled(DownloadCallable downloadCallable) {
                tryDeleteEdition(downloadCallable);
                invokeEditionDownloadCancelled();
            }
        };
    }

    private void handleDownloadFinishedAsync(final DownloadCallable downloadCallable) {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                handleDownloadFinished(downloadCallable);
            }
        });
    }

    /**
     * Thread.start can throw an Error such as OutOfMemoryError when no native thread can be
     * created; that is logged here instead of crashing. Exceptions thrown inside the runnable
     * happen on the new thread and are not caught here.
     */
    private void runInNewThread(Runnable runnable) {
        try {
            new Thread(runnable).start();
        } catch (Error e) {
            Log.e(LOG_TAG, ":: runInNewThread :: " + e);
        }
    }

    /**
     * Order: delete the edition folder if the callable was cancelled, drop the queue if it has
     * drained, notify about this file, then test whether the whole edition is done. If the queue
     * was just removed, the final check runs against the new detached queue that getDownloadQueue
     * returns, together with the executor's state.
     */
    private void handleDownloadFinished(DownloadCallable downloadCallable) {
        long editionId = downloadCallable.getEditionId();
        deleteEditionIfDownloadCancelled(downloadCallable);
        removeQueueIfEditionDownloadFinished(editionId);
        invokeDownloadFinished(downloadCallable);
        checkIfEditionDownloadFinished(editionId);
    }

    private void removeQueueIfEditionDownloadFinished(long editionId) {
        DownloadQueue downloadQueue = getDownloadQueue(editionId);
        // The entry stays in the map while the queue is stopped or the network is down, so later
        // network-change and remaining-download handling can still find it.
        if (downloadQueue.isEmpty() && !downloadQueue.isStopped() && isNetworkAvailable()) {
            mDownloadMap.remove(editionId);
        }
    }

    /**
     * Thumbnail is tested before page. A callable that is none of the three types produces no
     * notification.
     */
    private void invokeDownloadFinished(DownloadCallable downloadCallable) {
        if (isPageThumbnailDownload(downloadCallable)) {
            invokePageThumbnailDownloadFinished(downloadCallable);
        } else if (isPageDownload(downloadCallable)) {
            invokePageDownloadFinished(downloadCallable);
        } else if (isWidgetDownload(downloadCallable)) {
            invokeWidgetDownloadFinished(downloadCallable);
        }
    }

    private boolean isPageThumbnailDownload(DownloadCallable downloadCallable) {
        return downloadCallable instanceof PageThumbnailDownloadCallable;
    }

    private void invokePageThumbnailDownloadFinished(DownloadCallable downloadCallable) {
        mMessenger.invokePageThumbnailDownloadFinished(downloadCallable);
    }

    private boolean isPageDownload(DownloadCallable downloadCallable) {
        return downloadCallable instanceof PageDownloadCallable;
    }

    private void invokePageDownloadFinished(DownloadCallable downloadCallable) {
        mMessenger.invokePageDownloadFinished(downloadCallable);
    }

    private boolean isWidgetDownload(DownloadCallable downloadCallable) {
        return downloadCallable instanceof WidgetDownloadCallable;
    }

    private void invokeWidgetDownloadFinished(DownloadCallable downloadCallable) {
        mMessenger.invokeWidgetDownloadFinished(downloadCallable);
    }

    private void deleteEditionIfDownloadCancelled(DownloadCallable downloadCallable) {
        // Only deletes when the callable reports it was cancelled; an ordinary finish leaves the
        // files in place.
        if (downloadCallable.isCancelled()) {
            tryDeleteEdition(downloadCallable);
        }
    }

    /**
     * Removes the whole edition folder, not just this callable's file. Any exception is logged and
     * swallowed so the caller's notification steps still run.
     */
    private void tryDeleteEdition(DownloadCallable downloadCallable) {
        try {
            FileHelper.deleteFile(FileHelper.getPathToEdition(downloadCallable.getEditionId()));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDeleteEdition ::", e);
        }
    }

    private void invokeEditionDownloadCancelled() {
        mMessenger.invokeEditionDownloadCancelled();
    }

    /**
     * The edition counts as finished only when its queue is empty and not stopped and the shared
     * executor is empty and not cancelled. For example, while other callables are still in the
     * executor, no edition-finished notice is sent.
     */
    private void checkIfEditionDownloadFinished(long editionId) {
        DownloadQueue downloadQueue = getDownloadQueue(editionId);
        if (downloadQueue.isEmpty() && !downloadQueue.isStopped() && mDownloadExecutor.isEmpty()
            && !mDownloadExecutor.isCancelled()) {
            invokeEditionDownloadFinished(editionId);
        }
    }

    private void invokeEditionDownloadFinished(long editionId) {
        mMessenger.invokeEditionDownloadFinished(editionId);
    }

    private void handleDownloadFailedAsync(final DownloadCallable downloadCallable) {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                handleDownloadFailed(downloadCallable);
            }
        });
    }

    /**
     * The retry runs first, so a re-queued callable has already been polled and resubmitted before
     * the later checks look at the queue. After the retry step, complete-edition failure is
     * reported whenever no callable for the edition is left queued.
     */
    private void handleDownloadFailed(DownloadCallable downloadCallable) {
        reAddDownloadCallableToQueueAndStart(downloadCallable);
        removeQueueIfCompleteEditionDownloadFailed(downloadCallable);
        invokeDownloadFailed(downloadCallable);
        invokeCompleteEditionDownloadFailedIfNeeded(downloadCallable);
    }

    private void reAddDownloadCallableToQueueAndStart(DownloadCallable downloadCallable) {
        // No retry after the executor has been cancelled. A retry amount of 0 or 1 gets one more
        // attempt, and 2 ends retrying for this callable.
        if (!mDownloadExecutor.isCancelled() && downloadCallable.getRetryAmount() < DOWNLOAD_RETRY_AMOUT) {
            DownloadQueue downloadQueue = getDownloadQueue(
                downloadCallable.getEditionId());
            downloadCallable.countRetry();
            // addFirst puts the retried callable at the head, so the tryHandleFileDownload call
            // right after polls and submits it at once. If the map entry is gone, this happens on
            // a detached queue.
            downloadQueue.addFirst(downloadCallable);
            tryHandleFileDownload(downloadQueue);
        }
    }

    /**
     * Never returns null. Callers that only read (isEmpty, isStopped, isActive) see a default
     * queue for unknown ids, while writes to that fallback are not kept in the map.
     */
    private DownloadQueue getDownloadQueue(long editionId) {
        DownloadQueue downloadQueue = mDownloadMap.get(editionId);
        if (downloadQueue == null) {
            return new DownloadQueue();
        } else {
            return downloadQueue;
        }
    }

    private void removeQueueIfCompleteEditionDownloadFailed(DownloadCallable downloadCallable) {
        // Reached on the failure that raises the count to 2 and on every later failure. The queue
        // is then dropped only under the same empty, not stopped and online rules as a normal
        // finish.
        if (downloadCallable.getRetryAmount() == DOWNLOAD_RETRY_AMOUT) {
            removeQueueIfEditionDownloadFinished(downloadCallable.getEditionId());
        }
    }

    private void invokeDownloadFailed(DownloadCallable downloadCallable) {
        // Only widgets get a per-file failure notice; failed pages and thumbnails are not reported
        // one by one.
        if (isWidgetDownload(downloadCallable)) {
            invokeWidgetDownloadFailed(downloadCallable);
        }
    }

    private void invokeWidgetDownloadFailed(DownloadCallable downloadCallable) {
        mMessenger.invokeWidgetDownloadFailed(downloadCallable);
    }

    private void invokeCompleteEditionDownloadFailedIfNeeded(DownloadCallable downloadCallable) {
        long editionId = downloadCallable.getEditionId();
        if (!isDownloadInQueue(editionId)) {
            mMessenger.invokeCompleteEditionDownloadFailed(editionId);
        }
    }

    /**
     * Runs alongside handleDownloadFailedAsync, so the folder delete and the retry logic both
     * happen for a cancelled callable.
     */
    private void tryDeleteEditionIfDownloadCancelled(DownloadCallable downloadCallable, Exception exception) {
        if (exception instanceof CancellationException) {
            tryDeleteEdition(downloadCallable);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Messenger messageReceiver = createMessageReceiver();
        return messageReceiver.getBinder();
    }

    private Messenger createMessageReceiver() {
        return new Messenger(new Handler() {
            @Override
            public void handleMessage(Message message) {
                tryHandleReceivedMessage(message);
            }
        });
    }

    /**
     * A ClassNotFoundException while reading a payload is logged and the whole message is ignored.
     */
    private void tryHandleReceivedMessage(Message message) {
        try {
            handleReceivedMessage(message);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleReceivedMessage ::", e);
        }
    }

    /**
     * Commands 2000 to 2016 are handled; any other what-value is ignored. Payloads are read with
     * mMessenger.getData as the named class, and queries answer through message.replyTo.
     */
    private void handleReceivedMessage(Message message) throws ClassNotFoundException {
        switch (message.what) {
            case 2000: // register messenger
                // Stores the sender's replyTo, which later notifications go through, confirms the
                // registration and starts location updates if they are enabled.
                mMessenger.setMessenger(message.replyTo);
                mMessenger.invokeMessageReceiverRegistered();
                initLocationHelperIfNeeded();
                break;

            case 2001: // execute remaining downloads
                handleExecuteRemainingDownloadsAsync();
                break;

            case 2002: // request edition
                Cover cover = mMessenger.getData(message, Cover.class);
                startEditionDownloadAsync(cover);
                break;

            case 2003: // set active edition id
                // Only records the id; it starts nothing. Later request and stop logic compare
                // against it.
                long editionId = mMessenger.getData(message, Long.class);
                setActiveEditionId(editionId);
                break;

            case 2004: // download separate page
                Page page = mMessenger.getData(message, Page.class);
                handleDownloadSeparatePageAsync(page);
                break;

            case 2005: // download separate widget
                Widget downloadableWidget = mMessenger.getData(message, Widget.class);
                // message.replyTo is passed along so the downloaded widget is sent straight back
                // to the asking client.
                downloadSeparateWidgetAsync(downloadableWidget, message.replyTo);
                break;

            case 2006: // cancel edition download
                long activeEditionId = mMessenger.getData(message, Long.class);
                cancelEditionDownload(activeEditionId);
                break;

            case 2007: // cancel edition updater
                cancelEditionUpdaterIfRunning();
                break;

            case 2008: // network connection changed
                handleNetworkConnectionChangedAsync();
                break;

            case 2009: // download handling for edition deletion
                long editionIdToDelete = mMessenger.getData(message, Long.class);
                handleDownloadForEditionDeletion(editionIdToDelete);
                break;

            case 2010: // is edition in download queue
                long editionIdToCheck = mMessenger.getData(message, Long.class);
                // True when the edition's queue is active and non-empty, or simply non-empty.
                boolean isEditionInDownloadQueue = isDownloadRunning(editionIdToCheck)
                    || isDownloadInQueue(editionIdToCheck);
                mMessenger.sendReplyMessage(message.replyTo, isEditionInDownloadQueue);
                break;

            case 2011: // is edition updater running
                mMessenger.sendReplyMessage(message.replyTo, isEditionUpdaterRunning());
                break;

            case 2012: // update pdf enabled
                boolean shouldUsePdf = mMessenger.getData(message, Boolean.class);
                PreferencesHelper.setIsPdfEnabled(shouldUsePdf);
                break;

            case 2013: // update download only via wifi
                boolean shouldDownloadOnlyViaWifi = mMessenger.getData(message, Boolean.class);
                PreferencesHelper.setDownloadOnlyViaWifi(shouldDownloadOnlyViaWifi);
                break;

            case 2014: // update keep unpublished downloads
                boolean shouldKeepUnpublishedDownloads = mMessenger.getData(message, Boolean.class);
                PreferencesHelper.setKeepUnpublishedDownloads(shouldKeepUnpublishedDownloads);
                break;

            case 2015: // set auth token
                String authToken = mMessenger.getData(message, String.class);
                // Stored both persistently and in ServerHelper, so requests made after this
                // command use the new token.
                PreferencesHelper.setAuthToken(authToken);
                ServerHelper.setAuthToken(authToken);
                break;

            case 2016: // set cdn url
                String cdnUrl = mMessenger.getData(message, String.class);
                PreferencesHelper.setCdnUrl(cdnUrl);
                break;
        }
    }

    private void initLocationHelperIfNeeded() {
        // Location starts only when the branding flag is set and fine location is granted;
        // otherwise the command silently skips it.
        if (Branding.getBoolean("gps_enabled")) {
            if (PermissionHelper.isPermissionGranted(
                this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                LocationHelper.instantiate(this);
                LocationHelper.getInstance().initLocationService(null);
            }
        }
    }

    private void handleExecuteRemainingDownloadsAsync() {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                handleExecuteRemainingDownloads();
            }
        });
    }

    /**
     * Rebuilds queues from the editions on disk and then starts every queue the wifi rule allows.
     */
    private void handleExecuteRemainingDownloads() {
        if (shouldExecuteRemainingDownloads()) {
            initRemainingEditionDownloads();
            handleDownloadOfInitializedEditions();
        }
    }

    /**
     * Requires network, no queue of any kind in the map (even an empty entry blocks this), and the
     * wifi rule.
     */
    private boolean shouldExecuteRemainingDownloads() {
        return NetworkHelper.isNetworkAvailable()
            && !areEditionDownloadsInProgress()
            && isDownloadAllowed();
    }

    /**
     * True on wifi, or on any connection when the wifi-only preference is off. For example, on
     * mobile data with wifi-only on, it returns false.
     */
    public boolean isDownloadAllowed() {
        return NetworkHelper.isConnectedToWifi() || !PreferencesHelper.isDownloadOnlyViaWifi();
    }

    public void initRemainingEditionDownloads() {
        // Entries of the editions folder are taken as edition ids; nothing happens when the folder
        // lists none.
        List<String> editionIds = FileHelper.getAllFilesWithSuffix(FileHelper.getEditionsFolderPath(), "");
        if (!editionIds.isEmpty()) {
            initDownloadsFromDirectoryNames(editionIds);
        }
    }

    private void initDownloadsFromDirectoryNames(List<String> editionIdDirectories) {
        for (String editionIdDirectory : editionIdDirectories) {
            // The thumbnails folder sits next to the edition folders and is not an edition.
            if (!editionIdDirectory.equals("thumbnails")) {
                tryInitDownloadsFromDirectory(editionIdDirectory);
            }
        }
    }

    /**
     * A non-numeric folder name is logged and skipped. When the database has no edition for a
     * numeric name, the whole edition download restarts from its cover; the id is already parsed
     * by then, because parsing happens before the lookup.
     */
    private void tryInitDownloadsFromDirectory(String editionIdDirectory) {
        long editionId = 0L;

        try {
            editionId = Long.valueOf(editionIdDirectory);
            initDownloadsFromDirectory(editionId);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory :: restart whole download for edition: " + editionIdDirectory);
            tryRestartEditionDownload(editionId);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory ::", e);
        }
    }

    private void initDownloadsFromDirectory(long editionId) throws EditionNotFoundException {
        Edition edition = DatabaseHelper.getEdition(editionId);
        initDownloads(edition);
    }

    /**
     * Skipped when the edition already has a queue with entries, as judged by
     * Utils.isCollectionEmpty. Otherwise a new queue replaces any old entry and its state, is
     * filled with thumbnails, then pages, then widgets, and the initialized notice is sent even if
     * nothing needed downloading.
     */
    private void initDownloads(Edition edition) {

        if (Utils.isCollectionEmpty(mDownloadMap.get(edition.mId))) {

            mDownloadMap.put(edition.mId, new DownloadQueue());

            initPageThumbnailDownloads(edition);
            initPageDownloads(edition);
            initWidgetDownloads(edition);

            invokeEditionDownloadInitialized(edition.mId);
        }
    }

    private void initPageThumbnailDownloads(Edition edition) {
        List<DownloadableFile> files = getFilesToDownload(edition, PageThumbnailDownloadCallable.class);

        handleAddDownloadsToQueue(edition.mId, files, PageThumbnailDownloadCallable.class);
    }

    /**
     * Page and thumbnail callables use the edition's pages, and any other class uses its
     * downloadable widgets. Files whose id is among the ids FileHelper finds on disk for that
     * class are removed. For example, pages 1, 2 and 3 with page 2 on disk give back pages 1 and
     * 3.
     */
    private List<DownloadableFile> getFilesToDownload(Edition edition, Class<? extends DownloadCallable> clazz) {
        List<DownloadableFile> allFiles = new ArrayList<>(clazz == PageDownloadCallable.class || clazz == PageThumbnailDownloadCallable.class ? edition
                .getPages() : edition.getDownloadableWidgets());
        List<DownloadableFile> filesRemainingToDownload = new ArrayList<>(allFiles);

        List<Long> fileIdsOnDisk = FileHelper.getIdsOfFilesOnDiskOfEdition(edition, clazz);

        for (DownloadableFile file : allFiles) {
            for (long id : fileIdsOnDisk) {
                if (file.getId() == id) {
                    filesRemainingToDownload.remove(file);
                }
            }
        }

        return filesRemainingToDownload;
    }

    private void handleAddDownloadsToQueue(long editionId, List<DownloadableFile> files, Class downloadCallableClass) {
        // Nothing is added for an empty list or while the edition's queue is active, so an active
        // download is not duplicated.
        if (files.size() > 0 && !isDownloadQueueActive(editionId)) {
            for (DownloadableFile file : files) {
                tryAddDownloadToQueue(file, downloadCallableClass);
            }
        }
    }

    private boolean isDownloadQueueActive(long editionId) {
        return getDownloadQueue(editionId).isActive();
    }

    /**
     * A callable that fails to build is logged and skipped, and the rest of the files are still
     * queued.
     */
    private void tryAddDownloadToQueue(DownloadableFile file, Class downloadCallableClass) {
        try {
            DownloadCallable downloadCallable = createDownloadCallable(file, downloadCallableClass);
            addDownloadToQueue(downloadCallable);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddDownloadToQueue ::", e);
        }
    }

    /**
     * Any class other than the two page types is treated as a widget. The casts need the file to
     * match the class, and a mismatch throws, which tryAddDownloadToQueue logs.
     */
    private DownloadCallable createDownloadCallable(DownloadableFile file, Class downloadCallableClass) throws Exception {
        DownloadCallable downloadCallable;
        if (Utils.equals(downloadCallableClass, PageThumbnailDownloadCallable.class)) {
            downloadCallable = createPageThumbnailDownloadCallable((Page) file);
        } else if (Utils.equals(downloadCallableClass, PageDownloadCallable.class)) {
            downloadCallable = createPageDownloadCallable((Page) file);
        } else {
            downloadCallable = createWidgetDownloadCallable((Widget) file);
        }

        return downloadCallable;
    }

    /**
     * The thumbnail URL is derived from the page's JPG URL with the thumbnail width.
     */
    private DownloadCallable createPageThumbnailDownloadCallable(Page pageToDownload) throws Exception {
        String sizedImageUrlByWidth = ImageUtils
                .getSizedImageUrlByWidth(pageToDownload.mJpgUrl, PAGE_THUMBNAIL_WIDTH, 90);
        return new PageThumbnailDownloadCallable(pageToDownload, sizedImageUrlByWidth);
    }

    protected PageDownloadCallable createPageDownloadCallable(Page pageToDownload) {
        return new PageDownloadCallable(pageToDownload);
    }

    protected WidgetDownloadCallable createWidgetDownloadCallable(Widget widgetToDownload) {
        return new WidgetDownloadCallable(widgetToDownload);
    }

    /**
     * Adds to the edition's map entry. initDownloads puts that entry first, so these callables are
     * not lost to a detached queue.
     */
    private void addDownloadToQueue(DownloadCallable downloadCallable) throws PageNotFoundException {
        DownloadQueue queueOfEdition = getDownloadQueue(downloadCallable.getEditionId());

        queueOfEdition.add(downloadCallable);
    }

    private void initPageDownloads(Edition edition) {
        List<DownloadableFile> files = getFilesToDownload(edition, PageDownloadCallable.class);

        handleAddDownloadsToQueue(edition.mId, files, PageDownloadCallable.class);
    }

    private void initWidgetDownloads(Edition edition) {
        List<DownloadableFile> files = getFilesToDownload(edition, WidgetDownloadCallable.class);

        handleAddDownloadsToQueue(edition.mId, files, WidgetDownloadCallable.class);
    }

    private void invokeEditionDownloadInitialized(long editionId) {
        mMessenger.invokeEditionDownloadInitialized(editionId);
    }

    /**
     * Any failure, such as a missing cover, is logged and reported to the client as a failed
     * edition download.
     */
    private void tryRestartEditionDownload(long editionId) {
        try {
            restartEditionDownload(editionId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRestartEditionDownload ::" + e, e);
            invokeEditionDownloadFailed();
        }
    }

    /**
     * Clearing the stored JSON URL makes shouldRequestEditionUpdate return true (an empty cover
     * URL never counts as equal), so the restart goes through a full EditionUpdater update.
     */
    private void restartEditionDownload(long editionId) throws CoverNotFoundException {
        Cover coverForEdition = DatabaseHelper.getCover(editionId);
        coverForEdition.mEditionJsonUrl = null;
        DatabaseHelper.updateCover(coverForEdition);
        final Cover coverToUse = coverForEdition;
        startEditionDownloadAsync(coverToUse);
    }

    private void startEditionDownloadAsync(final Cover cover) {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                startEditionDownload(cover);
            }
        });
    }

    /**
     * Any running download of another edition is stopped first, then this edition becomes active.
     * The request is skipped while ServerHelper already reports one in flight for the same URL,
     * but the active id and URL are still updated.
     */
    private void startEditionDownload(final Cover cover) {
        stopActiveDownloadIfNeeded(cover.mEditionId);
        mActiveEditionId = cover.mEditionId;
        mEditionRequestUrl = cover.mEditionRequestUrl;
        if (!ServerHelper.isEditionUrlRequestRunning(cover.mEditionRequestUrl)) {
            sendEditionRequestUrlRequest(cover.mEditionRequestUrl, createEditionRequestUrlRequestListener(cover.mEditionId));
        }
    }

    private void stopActiveDownloadIfNeeded(long editionId) {
        // Only a different edition with a running queue is stopped; asking again for the edition
        // already active leaves its queue alone.
        if (mActiveEditionId != editionId && isDownloadRunning(mActiveEditionId)) {
            getDownloadQueue(mActiveEditionId).stop();
        }
    }

    protected void sendEditionRequestUrlRequest(String editionRequestUrl, RequestListener<Reader> editionRequestUrlRequestListener) {
        ServerHelper.sendEditionRequestUrlRequest(editionRequestUrl, editionRequestUrlRequestListener);
    }

    /**
     * HTTP 304 takes the unchanged path with empty metadata, and any other response body is parsed
     * as an edition download response. Failures go to handleEditionRequestFailed with the
     * exception.
     */
    private RequestListener<Reader> createEditionRequestUrlRequestListener(final long editionId) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                if (statusCode == java.net.HttpURLConnection.HTTP_NOT_MODIFIED) {
                    tryHandleEmptyResponseAsync(editionId, EditionMetaData.createEmptyMetaData());
                } else {
                    tryHandleRequestEditionUpdateAsync(responseReader, editionId);
                }
            }

            @Override
            public void onResponseFailed(Exception exception) {
                Log.e(LOG_TAG, " :: onResponseFailed :: ");
                handleEditionRequestFailed(editionId, exception);
            }
        };
    }

    private void tryHandleEmptyResponseAsync(final long editionId, final EditionMetaData editionMetaData) {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                tryHandleEmptyResponse(editionId, editionMetaData);
            }
        });
    }

    private void tryHandleEmptyResponse(long editionId, EditionMetaData editionMetaData) {
        try {
            handleEmptyResponse(editionId, editionMetaData);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleEmptyResponse ::" + e, e);
            tryRestartEditionDownload(editionId);
        }
    }

    /**
     * Loads the stored edition, updates its text-mode flag only for non-empty metadata, tells the
     * client nothing changed, then resumes that edition's downloads. A missing edition row leads
     * to a full restart in tryHandleEmptyResponse.
     */
    private void handleEmptyResponse(long editionId, EditionMetaData editionMetaData) throws EditionNotFoundException {
        Edition maybeUpdatedEdition = DatabaseHelper.getEdition(editionId);
        updateEditionIfNeeded(maybeUpdatedEdition, editionMetaData);
        invokeNothingDidChange(maybeUpdatedEdition);
        initAndExecuteDownloadsIfNeeded(maybeUpdatedEdition);
    }

    private void updateEditionIfNeeded(Edition maybeUpdatedEdition, EditionMetaData editionMetaData) {
        if (!editionMetaData.isEmpty()) {
            maybeUpdatedEdition.mIsTextModeEnabled = editionMetaData.mIsTextModeEnabled;
            DatabaseHelper.createOrUpdateEditionWithCurrentPage(maybeUpdatedEdition);
        }
    }

    private void invokeNothingDidChange(Edition edition) {
        mMessenger.invokeEditionDidNotChange(edition);
    }

    private void tryHandleRequestEditionUpdateAsync(final Reader responseReader, final long editionId) {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                tryHandleRequestEditionUpdate(responseReader, editionId);
            }
        });
    }

    /**
     * Any parse or update exception is reported to the client as a persisting failure.
     */
    private void tryHandleRequestEditionUpdate(Reader responseReader, long editionId) {
        try {
            handleRequestEditionUpdate(responseReader, editionId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleRequestEditionUpdate ::", e);
            invokeEditionPersistingFailed();
        }
    }

    private void handleRequestEditionUpdate(Reader responseReader, long editionId) throws Exception {
        // A response for an edition that is no longer active, or one that arrives while the
        // updater is busy, is dropped with no notification.
        if (mActiveEditionId == editionId && !mEditionUpdater.isRunning()) {
            EditionDownloadResponse response = GsonHelper.parseEditionDownloadResponseFromReader(responseReader);
            if (shouldRequestEditionUpdate(editionId, response.getEditionJsonUrl())) {
                requestEditionUpdate(editionId, response);
            } else {
                tryHandleEmptyResponseAsync(editionId, response.getMetaData());
            }
        }
    }

    /**
     * Returns false only when both URLs are non-empty and equal. For example, a response URL equal
     * to the stored one gives false and the unchanged path. An empty stored URL or a missing cover
     * gives true.
     */
    private boolean shouldRequestEditionUpdate(long editionId, String currentUrl) {
        try {
            Cover coverForEdition = DatabaseHelper.getCover(editionId);
            return !(!TextUtils.isEmpty(currentUrl) && !TextUtils.isEmpty(coverForEdition.mEditionJsonUrl) &&
                        currentUrl.equals(coverForEdition.mEditionJsonUrl));
        } catch (CoverNotFoundException e) {
            return true;
        }
    }

    /**
     * The shared updater is fully configured before requestUpdate, because the same instance
     * serves every edition.
     */
    private void requestEditionUpdate(long editionId, EditionDownloadResponse response) throws DataNotInJsonException {
        EditionMetaData editionMetaData = response.getMetaData();
        mEditionUpdater.setEditionId(editionId);
        mEditionUpdater.setEditionMetaData(editionMetaData);
        mEditionUpdater.setEditionsJsonUrl(response.getEditionJsonUrl());
        mEditionUpdater.setUpdateListener(createEditionUpdateListener(editionId, editionMetaData));
        mEditionUpdater.requestUpdate();
    }

    /**
     * Downloads start as soon as the JSON is parsed, before the database write finishes. The
     * cover's JSON URL is saved only after a successful database update, so after a failed persist
     * the next request still takes the full update path.
     */
    private UpdateListener<Edition> createEditionUpdateListener(final long editionId, final EditionMetaData editionMetaData) {
        return new UpdateListener<Edition>() {
            @Override
            public void onJsonParsed(Edition edition) {
                invokeEditionParsed(edition);
                initAndExecuteDownloadsAsync(edition);
            }

            @Override
            public void onDatabaseUpdated(Edition edition) {
                invokeEditionUpdated(edition.mId);
                tryUpdateCoverWithEditionJsonUrlAsync(editionId, mEditionUpdater.getEditionsJsonUrl());
            }

            @Override
            public void onDatabaseUpdateFailed() {
                invokeEditionPersistingFailed();
            }

            @Override
            public void onResponseFailed(String errorMessage) {
                invokeEditionRequestFailed(errorMessage);
            }

            @Override
            public void onNothingDidChange() {
                tryHandleEmptyResponseAsync(editionId, editionMetaData);
            }
        };
    }

    private void initAndExecuteDownloadsAsync(final Edition edition) {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                initAndExecuteDownloadsIfNeeded(edition);
            }
        });
    }

    /**
     * Skipped while the edition's queue is running. Otherwise it removes page files of the unused
     * format, builds the queue, starts it if the wifi rule allows, and then resumes other
     * editions' queues.
     */
    private void initAndExecuteDownloadsIfNeeded(Edition edition) {
        if (!isDownloadRunning(edition.mId)) {
            deleteUnusedFilesIfNeeded(edition);
            initDownloads(edition);
            handleFileDownloadsIfAllowed(edition.mId);
            handleExecuteRemainingQueues(edition.mId);
        }
    }

    /**
     * Running means non-empty and active. For example, a queue holding three callables that was
     * never activated counts as not running.
     */
    public boolean isDownloadRunning(long editionId) {
        DownloadQueue queue = getDownloadQueue(editionId);
        return !(queue.isEmpty() || !queue.isActive());
    }

    /**
     * Deletes page files of the format the edition does not use. For example, when shouldUsePdf is
     * true, every .jpg in the pages folder is removed.
     */
    private void deleteUnusedFilesIfNeeded(Edition edition) {
        String pagesFolderPath = FileHelper.getPagesFolderPath(edition.mId);

        List<String> unusedFileNames = FileHelper
                .getAllFilesWithSuffix(pagesFolderPath, edition.shouldUsePdf() ? ".jpg" : ".pdf");

        for (String unusedFileName : unusedFileNames) {
            FileHelper.deleteFile(pagesFolderPath + unusedFileName);
        }
    }

    private void invokeEditionParsed(Edition edition) {
        mMessenger.invokeEditionParsed(edition);
    }

    private void invokeEditionUpdated(long editionId) {
        mMessenger.invokeEditionUpdated(editionId);
    }

    private void tryUpdateCoverWithEditionJsonUrlAsync(final long editionId, final String downloadUrl) {
        // Started with a plain Thread instead of runInNewThread, so an Error while starting it is
        // not caught here.
        new Thread() {
            @Override
            public void run() {
                tryUpdateCoverWithEditionJsonUrl(editionId, downloadUrl);
            }
        }.start();
    }

    private void tryUpdateCoverWithEditionJsonUrl(long editionId, String editionJsonUrl) {
        try {
            DatabaseHelper.updateCoverWithEditionJsonUrl(editionId, editionJsonUrl);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryUpdateCoverWithEditionJsonUrl ::", e);
        }
    }

    private void invokeEditionPersistingFailed() {
        mMessenger.invokeEditionPersistingFailed();
    }

    /**
     * The client is always told. The edition folder is deleted only for an HTTP 404 status and
     * only when unpublished downloads are not kept.
     */
    private void handleEditionRequestFailed(long editionId, Exception exception) {
        invokeEditionRequestFailed(exception.getMessage());
        if (shouldDeleteUnpublishedEditionFile(exception)) {
            deleteEditionFileAsync(editionId);
        }
    }

    private boolean shouldDeleteUnpublishedEditionFile(Exception exception) {
        return !PreferencesHelper.shouldKeepUnpublishedDownloads() && exception instanceof StatusCodeException
                && ((StatusCodeException) exception).getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND;
    }

    private void deleteEditionFileAsync(final long editionId) {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                FileHelper.deleteFile(FileHelper.getPathToEdition(editionId));
            }
        });
    }

    private void invokeEditionRequestFailed(String errorMessage) {
        mMessenger.invokeEditionRequestFailed(errorMessage);
    }

    private void handleFileDownloadsIfAllowed(long editionId) {
        if (isDownloadAllowed()) {
            handleFileDownloadsForEdition(editionId);
        }
    }

    private void handleFileDownloadsForEdition(long editionId) {
        // Also makes this edition the active one, which the network-change handler uses to know
        // which queue to stop.
        mActiveEditionId = editionId;
        DownloadQueue currentQueue = getDownloadQueue(editionId);
        handleFileDownloadsIfNeeded(currentQueue);
    }

    protected boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable();
    }

    private void handleFileDownloadsIfNeeded(DownloadQueue currentQueue) {
        if (currentQueue != null && !currentQueue.isEmpty()) {
            handleFileDownloads(currentQueue);
        }
    }

    /**
     * The size is read before the loop and caps the number of polls. Callables re-queued during
     * the loop may stay queued past it. The loop ends early when the queue empties, is stopped, or
     * the network drops.
     */
    private void handleFileDownloads(DownloadQueue currentQueue) {
        int currentQueueSize = currentQueue.size();

        currentQueue.activate();

        for (int i = 0; i < currentQueueSize && !currentQueue.isEmpty() && !currentQueue.isStopped() && isNetworkAvailable(); i++) {
            tryHandleFileDownload(currentQueue);
        }
    }

    /**
     * The callable is polled before it is submitted, so one that fails to submit has already left
     * the queue and gets a widget failure notice if it is a widget. A file already on disk, or one
     * the wifi rule blocks, is polled and dropped with no notice.
     */
    private void tryHandleFileDownload(DownloadQueue currentQueue) {
        if (!currentQueue.isEmpty()) {
            DownloadCallable downloadCallableToProcess = currentQueue.poll();
            try {
                startFileDownloadIfNotOnDisk(downloadCallableToProcess);
            } catch (Exception e) {
                Log.e(LOG_TAG, ":: tryHandleFileDownload ::", e);
                handleDownloadRetryCounter(currentQueue);
                invokeDownloadFailed(downloadCallableToProcess);
            }
        }
    }

    private void startFileDownloadIfNotOnDisk(DownloadCallable downloadCallableToProcess) throws Exception {
        if (!downloadCallableToProcess.hasResourceOnDisk() && isDownloadAllowed()) {
            startFileDownload(downloadCallableToProcess);
        }
    }

    private void startFileDownload(DownloadCallable downloadCallableToProcess) throws Exception {
        logFlurryDownloadStartedIfNeeded(downloadCallableToProcess);
        mDownloadExecutor.execute(downloadCallableToProcess);
    }

    /**
     * Tells the client a complete edition download started when this is a page, no page file of
     * its format exists yet in the pages folder, and the executor is empty, which is the first
     * page of a fresh edition.
     */
    private void logFlurryDownloadStartedIfNeeded(DownloadCallable downloadCallableToProcess) throws PageNotFoundException {
        if (isPageDownload(downloadCallableToProcess)
            && FileHelper.getAllFilesWithSuffix(FileHelper.getPagesFolderPath(downloadCallableToProcess.getEditionId()),
                shouldUsePdf((PageDownloadCallable) downloadCallableToProcess) ? ".pdf" : ".jpg").size() == 0
            && mDownloadExecutor.isEmpty()) {
            invokeCompleteEditionDownloadStarted();
        }
    }

    /**
     * A callable without a page counts as JPG.
     */
    private boolean shouldUsePdf(PageDownloadCallable pageDownloadCallable) {
        Page page = pageDownloadCallable.getPage();
        return page != null && page.shouldUsePdf();
    }

    private void invokeCompleteEditionDownloadStarted() {
        mMessenger.invokeCompleteEditionDownloadStarted();
    }

    private void invokeEditionDownloadFailed() {
        mMessenger.invokeEditionDownloadFailed();
    }

    private void removeFirstIfQueueNotEmpty(DownloadQueue downloadCallableQueue) {
        if (!downloadCallableQueue.isEmpty()) {
            downloadCallableQueue.removeFirst();
        }
    }

    /**
     * Nothing resumes when this edition's queue is stopped or the network is down.
     */
    private void handleExecuteRemainingQueues(long editionId) {
        if (!isDownloadStopped(editionId) && isNetworkAvailable()) {
            executeRemainingQueues();
        }
    }

    /**
     * Each non-empty queue in turn becomes active and is started, so afterwards mActiveEditionId
     * holds the last edition visited. Iteration over the ConcurrentHashMap tolerates changes made
     * by other threads.
     */
    private void executeRemainingQueues() {

        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
            DownloadQueue downloadCallableQueue = entry.getValue();
            long editionId = entry.getKey();

            executeRemainingCallablesIfPossible(editionId, downloadCallableQueue);
        }
    }

    private boolean isDownloadStopped(long editionId) {
        return getDownloadQueue(editionId).isStopped();
    }

    private void executeRemainingCallablesIfPossible(long editionId, DownloadQueue downloadCallableQueue) {
        if (downloadCallableQueue != null && !downloadCallableQueue.isEmpty()) {
            mActiveEditionId = editionId;
            handleFileDownloadsIfAllowed(editionId);
        }
    }

    /**
     * Counts submission failures service-wide. Failures one and two raise the counter from 0 to 2,
     * and the third removes the current head of this queue (the failed callable was already
     * polled) and resets the counter to 0.
     */
    private void handleDownloadRetryCounter(DownloadQueue downloadCallableQueue) {
        if (mDownloadRetryCounter < DOWNLOAD_RETRY_AMOUT) {
            mDownloadRetryCounter++;
        } else {
            removeFirstIfQueueNotEmpty(downloadCallableQueue);
            mDownloadRetryCounter = 0;
        }
    }

    /**
     * Runs outside the queues and the executor. Thumbnail first, then the page, each called
     * directly on the background task's thread, so a failure in one does not stop the other.
     */
    private void handleDownloadSeparatePageAsync(final Page page) {
        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                handleDownloadSeparatePage(page);
                return null;
            }
        };

        Utils.executeBackgroundTask(task);
    }

    private void handleDownloadSeparatePage(Page page) {
        tryDownloadSeparatePageThumbnailIfNeeded(page);
        tryDownloadSeparatePageIfNeeded(page);
    }

    private void tryDownloadSeparatePageThumbnailIfNeeded(Page page) {
        try {
            downloadSeparatePageThumbnailIfNeeded(page);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDownloadSeparatePageThumbnailIfNeeded ::", e);
        }
    }

    private void downloadSeparatePageThumbnailIfNeeded(Page page) throws Exception {
        if (!page.hasThumbnailOnDisk()) {
            downloadSeparatePageThumbnail(page);
        }
    }

    /**
     * The callable runs synchronously, so the finished notice is sent only after call returns
     * without throwing.
     */
    private void downloadSeparatePageThumbnail(Page page) throws Exception {
        DownloadCallable downloadableFile = createPageThumbnailDownloadCallable(page);
        downloadableFile.call();
        invokePageThumbnailDownloadFinished(downloadableFile);
    }

    private void tryDownloadSeparatePageIfNeeded(Page page) {
        try {
            downloadSeparatePageIfNeeded(page);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDownloadSeparatePageIfNeeded ::", e);
        }
    }

    private void downloadSeparatePageIfNeeded(Page page) throws Exception {
        if (!page.hasResourceOnDisk()) {
            downloadSeparatePage(page);
        }
    }

    private void downloadSeparatePage(Page page) throws Exception {
        DownloadCallable downloadableFile = createPageDownloadCallable(page);
        downloadableFile.call();
        invokePageDownloadFinished(downloadableFile);
    }

    private void downloadSeparateWidgetAsync(final Widget widget, final Messenger replyingMesenger) {
        AutomaticInvokerTask<Void> automaticInvokerTask = new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                downloadSeparateWidget(widget, replyingMesenger);
                return null;
            }
        };

        Utils.executeBackgroundTask(automaticInvokerTask);
    }

    /**
     * On success the widget is notified and also sent straight to the requesting messenger. Any
     * exception leads to a widget failure notice instead.
     */
    private void downloadSeparateWidget(Widget widget, Messenger replyingMesenger) {
        WidgetDownloadCallable downloadableFile = createWidgetDownloadCallable(widget);
        try {
            downloadableFile.call();
            invokeWidgetDownloadFinished(downloadableFile);
            mMessenger.sendReplyMessage(replyingMesenger, widget);
        } catch (Exception e) {
            invokeWidgetDownloadFailed(downloadableFile);
        }
    }

    /**
     * A running edition cancels the shared executor, which is not limited to this edition; cleanup
     * then arrives through the listener's cancelled and failed callbacks. Otherwise the folder is
     * deleted at once and cancellation is reported. Either way the queue is cleared afterwards.
     */
    private void cancelEditionDownload(long editionId) {
        if (isDownloadRunning(editionId)) {
            mDownloadExecutor.cancel();
        } else {
            FileHelper.deleteFile(FileHelper.getPathToEdition(editionId));
            invokeEditionDownloadCancelled();
        }

        removeDownloadFromQueue(editionId);
    }

    public void removeDownloadFromQueue(long editionId) {
        DownloadQueue downloadQueue = getDownloadQueue(editionId);

        // An empty queue's entry is left in the map, and it still makes
        // areEditionDownloadsInProgress true.
        if (downloadQueue != null && !downloadQueue.isEmpty()) {
            downloadQueue.clear();
            mDownloadMap.remove(editionId);
        }
    }

    /**
     * Beyond cancelling the updater, this drops the cached ETags for the JSON and request URLs and
     * the cover's stored JSON URL, so the next request for the active edition goes through the
     * full update path.
     */
    public void cancelEditionUpdaterIfRunning() {
        if (mEditionUpdater.isRunning()) {
            mEditionUpdater.cancel();
            ETagCache.removeETag(mEditionUpdater.getEditionsJsonUrl());
            ETagCache.removeETag(mEditionRequestUrl);
            DatabaseHelper.tryRemoveEditionJsonUrlFromCover(mActiveEditionId);
        }
    }

    private void handleDownloadForEditionDeletion(long editionId) {
        // A running edition is cancelled with its files deleted; an edition that is only queued
        // just loses its queue.
        if (isDownloadRunning(editionId)) {
            cancelEditionDownload(editionId);
        } else if (isDownloadInQueue(editionId)) {
            removeDownloadFromQueue(editionId);
        }
    }

    public boolean isDownloadInQueue(long editionId) {
        return !getDownloadQueue(editionId).isEmpty();
    }

    /**
     * True whenever any map entry exists, even one whose queue is empty.
     */
    public boolean areEditionDownloadsInProgress() {
        return !mDownloadMap.isEmpty();
    }

    public void setActiveEditionId(long editionId) {
        mActiveEditionId = editionId;
    }

    /**
     * Each call sets mActiveEditionId to the edition being started, so the last edition started
     * stays active.
     */
    public void handleDownloadOfInitializedEditions() {

        for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
            Long editionId = entry.getKey();

            handleFileDownloadsIfAllowed(editionId);
        }
    }

    private void handleNetworkConnectionChangedAsync() {
        runInNewThread(new Runnable() {
            @Override
            public void run() {
                handleNetworkConnectionChanged();
            }
        });
    }

    /**
     * When downloads are allowed, queues are rebuilt from disk only if none exist, then every
     * queue is started. When they are not allowed, for example on mobile data with wifi-only on,
     * only the active edition's running queue is stopped.
     */
    private void handleNetworkConnectionChanged() {
        if (isDownloadAllowed()) {
            if (mDownloadMap.isEmpty()) {
                initRemainingEditionDownloads();
            }
            handleDownloadOfInitializedEditions();
        } else {
            if (isDownloadRunning(mActiveEditionId)) {
                getDownloadQueue(mActiveEditionId).stop();
            }
        }
    }

    public boolean isEditionUpdaterRunning() {
        return mEditionUpdater.isRunning();
    }

    /**
     * Location updates stop and a running updater is cancelled when the client unbinds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopLocationUpdatesIfNeeded();

        if (mEditionUpdater != null && mEditionUpdater.isRunning()) {
            mEditionUpdater.cancel();
        }

        return super.onUnbind(intent);
    }

    private void stopLocationUpdatesIfNeeded() {
        if (Branding.getBoolean("gps_enabled")) {
            LocationHelper.getInstance().stopLocationUpdates();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY asks the system not to recreate the service after it is killed; the
        // service is driven through binding.
        return START_NOT_STICKY;
    }
}
