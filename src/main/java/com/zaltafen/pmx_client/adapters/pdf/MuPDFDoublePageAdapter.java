/*
 * Adapts a pair of MuPDF cores into PDFDoublePageView pages, one core per side, each sized to the
 * parent's width and height.
 */
package com.zaltafen.pmx_client.adapters.pdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.PageView;
import com.zaltafen.pmx_client.views.pdf.PDFDoublePageView;

public class MuPDFDoublePageAdapter extends MuPDFBasePageAdapter
{
	private Context mContext;
	private MuPDFCore mLeftCore;
	private MuPDFCore mRightCore;
	
	public MuPDFDoublePageAdapter(Context context, MuPDFCore leftCore, MuPDFCore rightCore)
	{
		mContext = context;
		mLeftCore  = leftCore;
		mRightCore = rightCore;
	}
	
	
	@Override
	protected PageView createPageView(int width, int height)
	{
		return new PDFDoublePageView(mContext, mLeftCore, mRightCore, new Point(width, height));
	}
	
	
	@Override
	protected PointF getPageSize(int pageNumber)
	{
		// Page sizes, and so the cache in the base class, come from the left core only.
		return mLeftCore.getPageSize(pageNumber);
	}
	
	
	@Override
	protected void countPages()
	{
		// Both cores are asked to count pages; the results are not kept here.
		mLeftCore.countPages();
		mRightCore.countPages();
	}
}
