/*
 * Sends commands as inbound message codes in the 2000 range, with one invoke method per code, each
 * passing its argument as the payload. invokeRegisterMessageReceiver sends no data; the client's
 * own Messenger travels as replyTo. isDownloadInProgress, isEditionUpdaterRunning and
 * invokeDownloadSeparateWidgetAsync also pass an AutoReplyMessageListener, whose typed callback
 * receives the reply. setMessenger must have been given the target before any of these calls.
 */
package com.zaltafen.pmx_client.utils.download.messengers;

import android.os.Message;
import android.os.Messenger;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;

public class DownloadManagerMessenger extends BaseDownloadMessenger {

    /**
     * InBound Messages
     */
    public static final int REGISTER_MESSAGE_RECEIVER = 2000;
    /**
     * These codes run consecutively from 2000 and stay distinct from the 1000-range codes of
     * DownloadServiceMessenger and from the reply code 0.
     */
    public static final int HANDLE_EXECUTE_EDITION_DOWNLOADS_ASYNC = 2001;
    public static final int START_EDITION_DOWNLOAD_ASYNC = 2002;
    public static final int SET_ACTIVE_EDITION_ID = 2003;
    public static final int HANDLE_DOWNLOAD_SEPARATE_PAGE_ASYNC = 2004;
    public static final int DOWNLOAD_SEPARATE_WIDGET_ASYNC = 2005;
    public static final int CANCEL_EDITION_DOWNLOAD = 2006;
    public static final int CANCEL_EDITION_UPDATER_IF_RUNNING = 2007;
    public static final int HANDLE_NETWORK_CONNECTION_CHANGED_ASYNC = 2008;
    public static final int HANDLE_DOWNLOAD_FOR_EDITION_DELETION = 2009;
    public static final int IS_DOWNLOAD_IN_PROGRESS = 2010;
    public static final int IS_EDITION_UPDATER_RUNNING = 2011;
    public static final int SET_SHOULD_DOWNLOAD_PDF = 2012;
    public static final int SET_SHOULD_DOWNLOAD_ONLY_VIA_WIFI = 2013;
    public static final int SET_SHOULD_KEEP_UNPUBLISHED_DOWNLOADS = 2014;
    public static final int SET_AUTH_TOKEN = 2015;
    public static final int SET_CDN_URL = 2016;

    public void invokeRegisterMessageReceiver(Messenger messenger) {
        // The Message is built directly instead of through a payload helper, because the Messenger
        // travels in replyTo rather than in the data Bundle.
        Message message = Message.obtain(null, REGISTER_MESSAGE_RECEIVER);
        message.replyTo = messenger;
        sendMessage(message);
    }

    public void invokeHandleExecuteEditionDownloadsAsync() {
        sendMessage(HANDLE_EXECUTE_EDITION_DOWNLOADS_ASYNC);
    }

    public void invokeStartEditionDownloadAsync(Cover cover) {
        sendMessage(START_EDITION_DOWNLOAD_ASYNC, cover);
    }

    public void invokeSetActiveEditionId(long activeEditionId) {
        // The long is autoboxed to Long and stored with putLong, so the receiver must read it with
        // getData(message, Long.class).
        sendMessage(SET_ACTIVE_EDITION_ID, activeEditionId);
    }

    public void invokeHandleDownloadSeparatePageAsync(Page page) {
        sendMessage(HANDLE_DOWNLOAD_SEPARATE_PAGE_ASYNC, page);
    }

    public void invokeDownloadSeparateWidgetAsync(Widget widget, AutoReplyMessageListener<Widget> autoReplyMessageListener) {
        // The reply must arrive as a Widget; any other payload type is logged in the listener and
        // never reaches handleReceivedData.
        sendMessageWaitingForReply(DOWNLOAD_SEPARATE_WIDGET_ASYNC, widget, autoReplyMessageListener);
    }

    public void invokeCancelEditionDownload(long editionId) {
        sendMessage(CANCEL_EDITION_DOWNLOAD, editionId);
    }

    public void invokeCancelEditionUpdaterIfRunning() {
        sendMessage(CANCEL_EDITION_UPDATER_IF_RUNNING);
    }

    public void invokeNetworkConnectionChangedAsync() {
        sendMessage(HANDLE_NETWORK_CONNECTION_CHANGED_ASYNC);
    }

    public void invokeHandleDownloadForEditionDeletion(long editionId) {
        sendMessage(HANDLE_DOWNLOAD_FOR_EDITION_DELETION, editionId);
    }

    public void isDownloadInProgress(long editionId, AutoReplyMessageListener<Boolean> autoReplyMessageListener) {
        // The edition id goes out as a Long payload, while the answer comes back as a Boolean to
        // the listener.
        sendMessageWaitingForReply(IS_DOWNLOAD_IN_PROGRESS, editionId, autoReplyMessageListener);
    }

    public void isEditionUpdaterRunning(AutoReplyMessageListener<Boolean> autoReplyMessageListener) {
        // Sends no payload; the message carries only the code and replyTo.
        sendMessageWaitingForReply(IS_EDITION_UPDATER_RUNNING, autoReplyMessageListener);
    }

    public void invokeSetShouldDownloadPdf(boolean shouldDownloadPdf) {
        // The boolean is autoboxed to Boolean and stored with putBoolean.
        sendMessage(SET_SHOULD_DOWNLOAD_PDF, shouldDownloadPdf);
    }

    public void invokeSetShouldDownloadOnlyViaWifi(boolean shouldDownloadOnlyViaWifi) {
        sendMessage(SET_SHOULD_DOWNLOAD_ONLY_VIA_WIFI, shouldDownloadOnlyViaWifi);
    }

    public void invokeSetShouldKeepUnpublishedDownloads(boolean shouldKeepUnpublishedEditions) {
        sendMessage(SET_SHOULD_KEEP_UNPUBLISHED_DOWNLOADS, shouldKeepUnpublishedEditions);
    }

    public void invokeSetAuthToken(String authToken) {
        // A null token matches none of the instanceof branches, so the message goes out with an
        // empty Bundle.
        sendMessage(SET_AUTH_TOKEN, authToken);
    }

    public void invokeSetCdnUrl(String cdnUrl) {
        sendMessage(SET_CDN_URL, cdnUrl);
    }
}
