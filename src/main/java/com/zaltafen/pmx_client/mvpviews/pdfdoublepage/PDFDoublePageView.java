package com.zaltafen.pmx_client.mvpviews.pdfdoublepage;

import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePageView;

/**
 * View of two PDF pages shown side by side as one spread.
 */
public interface PDFDoublePageView extends PDFBasePageView {
}
