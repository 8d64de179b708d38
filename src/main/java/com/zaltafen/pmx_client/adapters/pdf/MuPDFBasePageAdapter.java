/*
 * Supplies MuPDF page views to an adapter-driven list, leaving view creation, page counting and
 * page-size lookup to subclasses. getView builds a new PageView sized to the parent on every call
 * and keeps only the latest one in mPageView, which releaseResources later cancels and frees. Page
 * sizes are cached per position: a missing size shows a blank page and starts a background lookup
 * that fills the cache.
 */
package com.zaltafen.pmx_client.adapters.pdf;

import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdfdemo.PageView;
import com.zaltafen.pmx_client.utils.Utils;

public abstract class MuPDFBasePageAdapter extends BaseAdapter
{
	private PageView mPageView; 
	/**
	 * Sizes already fetched, keyed by page position; filled only in onPostExecute.
	 */
	private SparseArray<PointF> mPageSizes;
	
	public MuPDFBasePageAdapter()
	{
		super();
		
		mPageSizes = new SparseArray<PointF>();
	}
	
	
	@Override
	public int getCount()
	{
		countPages();
			return 1;
	}
	
	
	@Override
	public Object getItem(int position)
	{
		return null;
	}
	
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	
	protected abstract void countPages();
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		mPageView = createPageView(parent);
		handleSetPage(position);
		
		return mPageView;
	}
	
	
	private PageView createPageView(ViewGroup parent)
	{
		return createPageView(parent.getWidth(), parent.getHeight());
	}
	
	
	protected abstract PageView createPageView(int width, int height);
	
	
	private void handleSetPage(int position)
	{
		PointF pageSize = mPageSizes.get(position);
		if (pageSize == null)
		{
			mPageView.blank(position);
			setPageAsync(position);
		}
		else
		{
			mPageView.setPage(position, pageSize);
		}
	}
	
	
	private void setPageAsync(final int position)
	{
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, PointF>() 
		{
			@Override
			protected PointF doInBackground(Void... arg0)
			{
				return MuPDFBasePageAdapter.this.getPageSize(position);
			}
			
			
			@Override
			protected void onPostExecute(PointF result) 
			{
				super.onPostExecute(result);
				
				mPageSizes.put(position, result);
				// Applied only if the most recent view still shows this page, since mPageView may
				// have been replaced while the lookup ran.
				if (mPageView.getPage() == position)
				{
					mPageView.setPage(position, result);
				}
			}
			
		}, new Void[0]);
	}
	
	
	public void releaseResources()
	{
		if (mPageView != null)
		{
			mPageView.cancelDraw();
			mPageView.releaseResources();
		}
	}
	
	
	protected abstract PointF getPageSize(int pageNumber);
}
