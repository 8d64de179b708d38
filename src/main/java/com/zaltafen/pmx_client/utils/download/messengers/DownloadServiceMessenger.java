/*
 * Sends notifications as outbound codes in the 1000 range to the Messenger given to setMessenger.
 * invokeEditionParsed splits a parsed edition in two steps. It first sends a copy of the edition
 * without pages, then the pages, copied without widgets, in batches of up to 250. A receiver must
 * therefore combine every PAGES_PARSED message that follows EDITION_PARSED to rebuild the edition.
 * The other methods send a status code with an id, a String or a DownloadCallable payload, or with
 * no payload at all.
 */
package com.zaltafen.pmx_client.utils.download.messengers;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class DownloadServiceMessenger extends BaseDownloadMessenger {

    /**
     * OutBound Messages
     */
    public static final int MESSAGE_RECEIVER_REGISTERED = 1000;
    public static final int EDITION_DID_NOT_CHANGE = 1001;
    public static final int EDITION_PARSED = 1002;
    public static final int PAGES_PARSED = 1003;
    public static final int EDITION_PERSISTING_FAILED = 1004;
    public static final int PAGE_THUMBNAIL_DOWNLOAD_FINISHED = 1005;
    public static final int PAGE_DOWNLOAD_FINISHED = 1006;
    public static final int WIDGET_DOWNLOAD_FINISHED = 1007;
    public static final int WIDGET_DOWNLOAD_FAILED = 1008;
    public static final int EDITION_DOWNLOAD_FINISHED = 1009;
    public static final int EDITION_REQUEST_FAILED = 1010;
    public static final int EDITION_DOWNLOAD_INITIALIZED = 1011;
    public static final int EDITION_DOWNLOAD_FAILED = 1012;
    public static final int EDITION_UPDATED = 1013;
    public static final int EDITION_DOWNLOAD_CANCELLED = 1014;
    public static final int COMPLETE_EDITION_DOWNLOAD_STARTED = 1015;
    public static final int COMPLETE_EDITION_DOWNLOAD_FAILED = 1016;

    public void invokeMessageReceiverRegistered() {
        sendMessage(MESSAGE_RECEIVER_REGISTERED);
    }

    public void invokeEditionDidNotChange(Edition editionInDB) {
        sendMessage(EDITION_DID_NOT_CHANGE, editionInDB);
    }

    /**
     * EDITION_PARSED is sent before any PAGES_PARSED, one after another through the same
     * Messenger, so a receiver sees the edition before its pages.
     */
    public void invokeEditionParsed(Edition edition) {
        // Send the edition without any pages
        sendMessage(EDITION_PARSED, edition.createCopyWithoutPages());

        sendPagesParsedMessages(edition);
    }

    private void sendPagesParsedMessages(Edition edition) {
        // Send pages without any widgets, in chunks of 250
        for (List<Page> pageList : ListUtils.partition(edition.getPages(), 250)) {
                // ListUtils.partition returns consecutive sublists of at most 250 pages. For
                // example, 600 pages produce messages of 250, 250 and 100 pages, and an empty page
                // list produces no PAGES_PARSED message.
                sendMessage(PAGES_PARSED, convertToPagesWithoutWidgets(pageList));
        }
    }

    /**
     * Each batch is copied into a real ArrayList because createDataBundle stores only ArrayList
     * payloads as parcelable lists. The List view returned by partition would leave the Bundle
     * empty.
     */
    private ArrayList<Page> convertToPagesWithoutWidgets(List<Page> pageList) {
        ArrayList<Page> pageWithoutWidgets = new ArrayList<>();
        for (Page page : pageList) {
            pageWithoutWidgets.add(page.createCopyWithoutWidgets());
        }
        return pageWithoutWidgets;
    }

    public void invokeEditionPersistingFailed() {
        sendMessage(EDITION_PERSISTING_FAILED);
    }

    public void invokeEditionRequestFailed(String editionId) {
        // Here the edition id travels as a String, so the receiver reads it with String.class,
        // unlike the Long ids sent by the other methods.
        sendMessage(EDITION_REQUEST_FAILED, editionId);
    }

    public void invokeEditionDownloadInitialized(long dailMapId) {
        // dailMapId is autoboxed and sent as a Long payload.
        sendMessage(EDITION_DOWNLOAD_INITIALIZED, dailMapId);
    }

    public void invokePageThumbnailDownloadFinished(DownloadCallable downloadCallable) {
        // A DownloadCallable goes through the Parcelable branch, so it has to implement
        // Parcelable, or the Bundle stays empty.
        sendMessage(PAGE_THUMBNAIL_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokePageDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(PAGE_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokeWidgetDownloadFinished(DownloadCallable downloadCallable) {
        sendMessage(WIDGET_DOWNLOAD_FINISHED, downloadCallable);
    }

    public void invokeWidgetDownloadFailed(DownloadCallable downloadCallable) {
        sendMessage(WIDGET_DOWNLOAD_FAILED, downloadCallable);
    }

    public void invokeEditionDownloadFinished(long editionId) {
        sendMessage(EDITION_DOWNLOAD_FINISHED, editionId);
    }

    public void invokeEditionDownloadFailed() {
        // Sends only the code, so the receiver must not call getData here; with an empty Bundle it
        // would throw.
        sendMessage(EDITION_DOWNLOAD_FAILED);
    }

    public void invokeEditionUpdated(long editionId) {
        sendMessage(EDITION_UPDATED, editionId);
    }

    public void invokeEditionDownloadCancelled() {
        sendMessage(EDITION_DOWNLOAD_CANCELLED);
    }

    public void invokeCompleteEditionDownloadStarted() {
        sendMessage(COMPLETE_EDITION_DOWNLOAD_STARTED);
    }

    public void invokeCompleteEditionDownloadFailed(long editionId) {
        sendMessage(COMPLETE_EDITION_DOWNLOAD_FAILED, editionId);
    }
}
