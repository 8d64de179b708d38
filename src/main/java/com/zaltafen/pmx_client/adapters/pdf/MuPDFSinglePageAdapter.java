/*
 * Adapts a single MuPDF core into PDFSinglePageView pages, taking page counting and page sizes
 * from that core and sizing each view to the parent.
 */
package com.zaltafen.pmx_client.adapters.pdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.PageView;
import com.zaltafen.pmx_client.views.pdf.PDFSinglePageView;

public class MuPDFSinglePageAdapter extends MuPDFBasePageAdapter
{
	private Context mContext;
	private MuPDFCore mCore;
	
	public MuPDFSinglePageAdapter(Context context, MuPDFCore core)
	{
		mContext = context;
		mCore = core;
	}
	
	
	@Override
	protected PageView createPageView(int width, int height)
	{
		return new PDFSinglePageView(mContext, mCore, new Point(width, height));
	}


	@Override
	protected PointF getPageSize(int pageNumber)
	{
		// The size returned here is what the base class caches for the given position.
		return mCore.getPageSize(pageNumber);
	}


	@Override
	protected void countPages()
	{
		mCore.countPages();
	}
}
