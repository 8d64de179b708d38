/*
 * Adds a delayed page load for JPG page presenters. loadPageViewAsync is scheduled through
 * RxHelper with a delay value of 100, and the pending subscription is cancelled when the view
 * detaches, so the load does not reach a detached view.
 */
package com.zaltafen.pmx_client.mvpviews.basejpgpage;

import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.utils.RxHelper;

import rx.Subscription;
import rx.functions.Action1;

public abstract class JPGBasePagePresenter<JPGPageView extends JPGBasePageView> extends BasePagePresenter<JPGPageView> {
    private Subscription mSubscription;

    protected void loadPageViewAsyncWithDelay() {
        mSubscription = RxHelper.executeWithDelay(100, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                loadPageViewAsync();
            }
        });
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        // Only the latest subscription is kept, and it is null if no delayed load was ever
        // scheduled.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }
}
