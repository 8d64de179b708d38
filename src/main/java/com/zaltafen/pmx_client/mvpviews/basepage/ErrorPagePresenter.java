/*
 * Fills every page hook with a no-op, so nothing loads or downloads. hasPageResourceOnDisk
 * returning false sends attachView's state check down the no-file branches, and getEditionId
 * returns 0.
 */
package com.zaltafen.pmx_client.mvpviews.basepage;

public class ErrorPagePresenter extends BasePagePresenter{
    @Override
    protected void initPlaceholderViews() {

    }

    @Override
    protected boolean hasPageResourceOnDisk() {
        return false;
    }

    @Override
    protected void downloadCurrentPageAsync() {

    }

    @Override
    public void loadPageViewAsync() {

    }

    @Override
    public long getEditionId() {
        return 0;
    }

    @Override
    public void addHotzonesContainer(BasePageView basePageView) {

    }
}
