/*
 * Supplies reader page fragments to a view pager, showing either one page per screen or two-page
 * spreads, plus a trailing payment page for preview editions. Single pages are used when the cover
 * asks for them or the device is in portrait. This is checked on every call, so counts follow the
 * current orientation. In spread mode the first page stands alone and the rest pair up, and with
 * an even page count the last page also stands alone. Subclasses build the actual single and
 * double page fragments.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentPageFragment;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseReaderViewPagerAdapter extends FixedFragmentStatePagerAdapter {

    protected Context mContext;
    private boolean mIsPreviewEdition;
    private List<Page> mPages;
    private Cover mCover;

    public BaseReaderViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mPages = new ArrayList<Page>();
    }

    @Override
    public int getCount() {
        final int pageCount = shouldUseSinglePages() ? getSinglePageCount() : getDoublePageCount();
        final int paymentPageCount = mIsPreviewEdition ? 1 : 0;
        // E.g. 5 pages in spread mode with preview on give 3 + 1 = 4 items.
        return pageCount + paymentPageCount;
    }

    private boolean shouldUseSinglePages() {
        return (mCover != null && mCover.mIsLandscapeSinglePage) || Utils.isDeviceInPortrait();
    }

    private int getSinglePageCount() {
        return mPages.size();
    }

    private int getDoublePageCount() {
        final int numOfPages = mPages.size();
        if (numOfPages == 0) {
            return 0;
        }
        // The first page stands alone and the rest pair up: 4 pages give 3 items (0 | 1-2 | 3),
        // and 5 pages give 3 (0 | 1-2 | 3-4).
        return numOfPages / 2 + 1;
    }

    @Override
    public Fragment getItem(int pageIndex) {
        return isPaymentPage(pageIndex) ? getPaymentPageFragment() : getBasePageFragment(pageIndex);
    }

    private boolean isPaymentPage(int pageIndex) {
        // The payment page takes the last index, after all page items.
        return mIsPreviewEdition && (pageIndex == getCount() - 1);
    }

    private Fragment getPaymentPageFragment() {
        return ReaderPaymentPageFragment.instantiateWithArgs(mContext, mCover);
    }

    private BasePageFragment getBasePageFragment(int pageIndex) {
        // In spread mode the pager index is doubled to the index of the right page of its pair,
        // e.g. pager index 1 maps to 2 and shows pages 1 and 2.
        return shouldUseSinglePages() ? getSinglePageFragment(mPages.get(pageIndex)) : getPageFragmentForDoublePageMode(pageIndex*2);
    }

    private BasePageFragment getPageFragmentForDoublePageMode(int pageIndex) {
        if (isSinglePage(pageIndex)) {
            // The first item shows page 0, and a lone last page at doubled index n shows page n -
            // 1, e.g. 4 pages, pager index 2, doubled to 4, page 3.
            return getSinglePageFragment(mPages.get(isFirstPage(pageIndex) ? 0 : pageIndex - 1));
        } else {
            return getDoublePageFragment(mPages.get(pageIndex - 1), mPages.get(pageIndex));
        }
    }

    private boolean isSinglePage(int pageIndex) {
        return isFirstPage(pageIndex) || (isLastPage(pageIndex)  && hasEvenPagesAmount());
    }

    private boolean isLastPage(int pageIndex) {
        // Uses >= because a doubled index can pass the last page, e.g. 4 when there are 4 pages.
        return pageIndex >= mPages.size() - 1;
    }

    private boolean hasEvenPagesAmount() {
        return mPages.size() % 2 == 0;
    }

    public void setPages(List<Page> pages) {
        // Replaces the list reference and refreshes the count; the preview and cover setters do
        // not notify on their own.
        mPages = pages;
        notifyDataSetChanged();
    }

    public void setIsPreviewEdition(boolean isPreviewEdition) {
        mIsPreviewEdition = isPreviewEdition;
    }

    public void setCover(Cover cover) {
        mCover = cover;
    }

    public Dimension getPageDimension(int pageIndex) throws PageNotFoundException {
        // Only indexes past the end of the page list are rejected here.
        if (pageIndex >= mPages.size()) {
            throw new PageNotFoundException();
        }
        final Page page = mPages.get(pageIndex);
        // Width is doubled when the index, doubled as in getBasePageFragment, falls on a spread;
        // the size comes from the page at this index.
        final int width = shouldUseSinglePages() || isSinglePage(pageIndex * 2) ? page.mWidth : page.mWidth * 2;
        final int height = page.mHeight;
        return new Dimension(width, height);
    }

    private boolean isFirstPage(int pageIndex) {
        return pageIndex == 0;
    }

    protected abstract BasePageFragment getSinglePageFragment(Page page);

    protected abstract BasePageFragment getDoublePageFragment(Page leftPage, Page rightPage);

}
