/*
 * Supplies the base reader pager adapter with PDF page fragments: one Page for a single view, or
 * two Pages in the order given for a double view. Both are built through the fragments'
 * instantiateWithArgs with the base's mContext.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.adapters.base.BaseReaderViewPagerAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.mvpviews.pdfdoublepage.PDFDoublePageFragment;
import com.zaltafen.pmx_client.mvpviews.pdfsinglepage.PDFSinglePageFragment;

public class PDFReaderViewPagerAdapter extends BaseReaderViewPagerAdapter {

    public PDFReaderViewPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(context, fragmentManager);
    }

    @Override
    protected BasePageFragment getSinglePageFragment(Page page) {
        return PDFSinglePageFragment.instantiateWithArgs(mContext, page);
    }

    @Override
    protected BasePageFragment getDoublePageFragment(Page page1, Page page2) {
        // page1 and page2 reach the double-page fragment in the order the base adapter passes
        // them.
        return PDFDoublePageFragment.instantiateWithArgs(mContext, page1, page2);
    }

}
