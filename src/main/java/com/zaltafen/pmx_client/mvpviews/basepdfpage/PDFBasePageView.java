package com.zaltafen.pmx_client.mvpviews.basepdfpage;

import com.zaltafen.pmx_client.mvpviews.basepage.BasePageView;

/**
 * Page view that renders the page's PDF file(s) in a reader view added over the placeholder.
 */
public interface PDFBasePageView extends BasePageView {

    /**
     * Declares Exception, so callers must catch or pass on any failure.
     */
    void addPDFReaderViewAsync(String... pagePaths) throws Exception;

    void showPDFReaderViewIfAllowed();

    boolean isPDFReaderViewAdded();

    void zoomOutReaderView();
}
