/*
 * Supplies toolbar rows for bookmarks, each showing the bookmark's image, a page label and a
 * delete icon shown only in delete mode. getView first stores the parent's context, then reuses or
 * inflates the row and its holder, then fills it; any exception while filling is only logged, so
 * the row stays as far as it got. The delete mode flag applies to all rows and is read only when a
 * row is bound.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.views.IconView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter implementation for bookmarks.
 *
 */
public class ToolbarBookmarkAdapter extends BaseToolbarAdapter<Bookmark> {


	private class ViewHolder {
		private ImageView mImageView;
		private TextView mPageNumber;
		private IconView mDeleteIcon;
	}

	private static final String LOG_TAG = ToolbarBookmarkAdapter.class.getSimpleName();
	private List<Bookmark> mBookmarks = new ArrayList<>();
	private Context mContext;
	/**
	 * Points at the holder of the row currently being bound and is replaced on every getView call.
	 */
	private ViewHolder mHolder;
	private boolean mIsDeleteMode;


	public ToolbarBookmarkAdapter(List<Bookmark> bookmarks) {
		mBookmarks = bookmarks;
	}


	public ToolbarBookmarkAdapter() {
		this(new ArrayList<Bookmark>());
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context must be set before inflating, because both inflation and the page string use
		// mContext.
		initContext(parent);
		convertView = getViewAndInitHolder(convertView);
		trySetUpListItemLayout(position);
		return convertView;
	}


	private void initContext(ViewGroup parent) {
		mContext = parent.getContext();
	}


	private View getViewAndInitHolder(View convertView) {
		if (convertView == null) {
			convertView = inflateViewAndInitHolder();
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}


	private View inflateViewAndInitHolder() {
		View convertView = LayoutInflater.from(mContext)
				.inflate(R.layout.toolbar_adapter_item_bookmark, null);
		mHolder = new ViewHolder();
		mHolder.mImageView = (ImageView) convertView.findViewById(R.id
						.toolbar_adapter_bookmark_item_image);
		mHolder.mPageNumber = (TextView) convertView.findViewById(R.id.toolbar_adapter_bookmark_item_page_number);
		mHolder.mDeleteIcon = (IconView) convertView.findViewById(R.id
				.toolbar_adapter_bookmark_delete_icon);
		convertView.setTag(mHolder);
		return convertView;
	}


	private void trySetUpListItemLayout(int position) {
		try {
			// Catching Exception covers the three declared checked exceptions and runtime ones
			// such as an index out of range; a failure halfway leaves a recycled row with, for
			// example, the previous page number.
			setUpListItemLayout(position);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: trySetUpListItemLayout ::", e);
		}
	}


	private void setUpListItemLayout(int position) throws PageNotFoundException,
			BookmarkNotFoundException, EditionNotFoundException {
		Bookmark bookmark = mBookmarks.get(position);
		BitmapLoader.loadBitmapWithAnimation(bookmark.getBookmarkImagePath(),
				mHolder.mImageView, null);
		// The page label is the string resource formatted with the bookmark's page number.
		mHolder.mPageNumber.setText(mContext.getString(R.string.page, bookmark.getPageNumber()));
		showDeleteIconIfNecessary();
	}


	private void showDeleteIconIfNecessary() {
		if (this.mIsDeleteMode) {
			this.mHolder.mDeleteIcon.setVisibility(View.VISIBLE);
		} else {
			this.mHolder.mDeleteIcon.setVisibility(View.GONE);
		}
	}


	/**
	 * Switch between delete mode and normal bookmark mode.
	 *
	 * @param isDeleteMode whether the delete icons are shown
	 */
	public void setDeleteMode(boolean isDeleteMode) {
		// Only the flag changes here; visible rows show or hide their delete icons only after they
		// are bound again, for example after notifyDataSetChanged.
		mIsDeleteMode = isDeleteMode;
	}


	public boolean isInDeleteMode() {
		return mIsDeleteMode;
	}


	@Override
	public long getItemId(int position) {
		return mBookmarks.get(position).getInternalId();
	}


	@Override
	public Bookmark getItem(int position) {
		return mBookmarks.get(position);
	}


	@Override
	public int getCount() {
		return mBookmarks.size();
	}


	@Override
	public boolean isEmpty() {
		// A null list counts as empty here.
		return mBookmarks == null || mBookmarks.isEmpty();
	}


	@Override
	public String getTitle() {
		// The title comes from the application instance rather than mContext, so it works before
		// any row has been bound.
		return PMXApplication.getInstance().getString(R.string.toolbar_title_bookmarks);
	}


	@Override
	public void setItems(List<Bookmark> bookmarks) {
		// The given list is kept by reference, and addItems later appends into it, so it must be
		// mutable; addAll on an unmodifiable list throws UnsupportedOperationException.
		this.mBookmarks = bookmarks;
		notifyDataSetChanged();
	}


	@Override
	public void addItems(List<Bookmark> bookmarks) {
		// New bookmarks are appended after the existing ones and the whole list is redrawn.
		this.mBookmarks.addAll(bookmarks);
		notifyDataSetChanged();
	}


	@Override
	public Class<Bookmark> getItemClass() {
		return Bookmark.class;
	}
}
