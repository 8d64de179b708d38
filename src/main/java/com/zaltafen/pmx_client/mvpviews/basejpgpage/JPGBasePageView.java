package com.zaltafen.pmx_client.mvpviews.basejpgpage;

import com.zaltafen.pmx_client.mvpviews.basepage.BasePageView;

/**
 * Page view that shows the page as a decrypted JPG image.
 */
public interface JPGBasePageView extends BasePageView {

    /**
     * Varargs let single and double page views share one signature.
     */
    void loadPageImageAsyncIfNeeded(String... pageImagePaths);

    void zoomOutReaderView();
}
