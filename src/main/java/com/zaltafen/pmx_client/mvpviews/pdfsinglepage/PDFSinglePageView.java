package com.zaltafen.pmx_client.mvpviews.pdfsinglepage;

import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePageView;

/**
 * View of one PDF page.
 */
public interface PDFSinglePageView extends PDFBasePageView {
}
