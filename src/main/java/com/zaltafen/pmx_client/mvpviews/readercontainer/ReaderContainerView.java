package com.zaltafen.pmx_client.mvpviews.readercontainer;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.profile.Cover;

/**
 * The reader's hosting screen: help, SMS purchase and closing.
 */
public interface ReaderContainerView extends MvpView {

    void launchHelpReaderActivity();

    /**
     * The cover identifies the edition offered for SMS purchase.
     */
    void showPurchaseEditionViaSMSDialog(Cover cover);

    void finishView();
}
