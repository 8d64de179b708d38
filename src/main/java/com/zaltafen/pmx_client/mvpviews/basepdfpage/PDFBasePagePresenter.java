package com.zaltafen.pmx_client.mvpviews.basepdfpage;

import android.os.AsyncTask;

import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Presenter of a PDF page: adds the PDF reader view as soon as the view attaches with the page
 * file on disk (otherwise the page's download event adds it), and reveals it once its bitmap is set.
 */
public abstract class PDFBasePagePresenter<PDFPageView extends PDFBasePageView> extends BasePagePresenter<PDFPageView> {

    @Override
    public void attachView(PDFPageView view) {
        // super first, so the view is attached before the disk check starts. Every attach starts a
        // new check.
        super.attachView(view);
        loadPageViewIfOnDiskAsync();
    }

    private void loadPageViewIfOnDiskAsync() {
        // The disk check runs off the UI thread; the reader view is added on the UI thread.
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return hasPageResourceOnDisk();
            }

            @Override
            protected void onPostExecute(Boolean hasPageOnDisk) {
                // Runs on the UI thread. The view may have detached while the check ran.
                if (hasPageOnDisk) {
                    loadPageViewAsync();
                }
            }
        });
    }

    protected void showPDFReaderViewIfAllowed() {
        // The view can detach before the page's bitmap is set, so the call is skipped then.
        if (isViewAttached()) {
            getView().showPDFReaderViewIfAllowed();
        }
    }
}
