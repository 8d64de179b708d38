/*
 * Feeds a sticky-header grid of bookmarks. Each cell shows the bookmark image, cover title, page
 * number and a delete icon that is visible only in edit mode. Each header shows the cover title
 * for a group of bookmarks sharing an edition id. Cells and headers reuse recycled views through
 * two holder fields, mHolder and mHeaderHolder; each is set by its lookup step before the matching
 * setUp step writes into it. Calls that can throw, such as the edition id, title or image load,
 * are caught and logged, so a failing bookmark leaves a partly filled view instead of stopping the
 * grid.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseEditableImageAdapter;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.views.IconView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.InvalidObjectException;
import java.util.List;

public class BookmarksGridAdapter extends BaseEditableImageAdapter<Bookmark>
        implements StickyGridHeadersSimpleAdapter {

    private static final String LOG_TAG = "BookmarksGridAdapter";

    private LayoutInflater mInflater;
    private ViewHolder mHolder;
    private HeaderViewHolder mHeaderHolder;
    private List<Bookmark> mBookmarks;

    public BookmarksGridAdapter(AdapterView adapterView, List<Bookmark> bookmarks) {
        super(adapterView, bookmarks);
        // Context comes from the adapter view; it feeds the inflater below and the page-number
        // string.
        mContext = adapterView.getContext();
        mBookmarks = bookmarks;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mBookmarks.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return mBookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each bookmark's internal id.
        return mBookmarks.get(position).getInternalId();
    }

// Grid view section. /////////////////////////////////////////////////////////////////////////////

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        result = getViewAndInitHolder(convertView);
        setUpGridItemLayout(position);
        return result;
    }

    private View getViewAndInitHolder(View convertView) {
        View result;
        if (convertView == null) {
            result = inflateViewAndInitHolder();
        } else {
            result = convertView;
            mHolder = (ViewHolder) result.getTag();
        }
        return result;
    }

    private View inflateViewAndInitHolder() {
        View view;
        view = mInflater.inflate(R.layout.bookmarks_grid_item, null);
        mHolder = new ViewHolder();
        mHolder.mImage = (ImageView) view.findViewById(R.id.bookmarks_grid_item_image);
        mHolder.mTitle = (TextView) view.findViewById(R.id.bookmarks_grid_item_title);
        mHolder.mPageNumber = (TextView) view.findViewById(R.id.bookmarks_grid_item_page_number);
        mHolder.mDeleteIcon = (IconView) view.findViewById(R.id.bookmarks_grid_item_delete_icon);
        view.setTag(mHolder);
        return view;
    }

    private void setUpGridItemLayout(int position) {
        Bookmark bookmark = mBookmarks.get(position);
        handleSetUpImage(bookmark);
        trySetUpTexts(bookmark);
        checkEditMode();
    }

    private void handleSetUpImage(Bookmark bookmark) {
        // When shouldUpdateImage returns false, the ImageView is left untouched and keeps whatever
        // bitmap it last held.
        if (shouldUpdateImage()) {
            tryLoadBitmapWithAnimation(bookmark);
        }
    }

    private void tryLoadBitmapWithAnimation(Bookmark bookmark) {
        try {
            // Loads from the bookmark's stored image path into the cell's image; any exception,
            // including one from getBookmarkImagePath, is only logged.
            BitmapLoader.loadBitmapWithAnimation(bookmark.getBookmarkImagePath(),
                    mHolder.mImage, null);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: tryLoadBitmapWithAnimation ::", ex);
        }
    }

    private void trySetUpTexts(Bookmark bookmark) {
        try {
            setUpTexts(bookmark);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: trySetUpTexts ::", ex);
        }
    }

    private void setUpTexts(Bookmark bookmark) throws EditionNotFoundException {
        mHolder.mTitle.setText(bookmark.getCoverTitle());
        // The page number is passed as the format argument of R.string.page.
        mHolder.mPageNumber.setText(mContext.getString(R.string.page,
                bookmark.getPageNumber()));
    }

    private void checkEditMode() {
        // Both branches are needed because a recycled cell may still carry the icon visibility of
        // its previous bookmark.
        if (isInEditMode()) {
            mHolder.mDeleteIcon.setVisibility(View.VISIBLE);
        } else {
            mHolder.mDeleteIcon.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        private ImageView mImage;
        private TextView mTitle;
        private TextView mPageNumber;
        private IconView mDeleteIcon;
    }

    public void refreshBookmarks(List<Bookmark> bookmarks) {
        mBookmarks = bookmarks;
        notifyDataSetChanged();
    }

// Header view section. ///////////////////////////////////////////////////////////////////////////

    @Override
    public long getHeaderId(int position) {
        // Positions with the same edition id share one header; if the edition cannot be found, the
        // id stays 0, so all such bookmarks fall under the header for 0.
        long editionId = 0;
        try {
            editionId = mBookmarks.get(position).getEditionId();
        } catch (EditionNotFoundException ex) {
            Log.e(LOG_TAG, ":: getHeaderId ::", ex);
        }
        return editionId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View result;
        result = getHeaderViewAndInitHolder(convertView);
        setUpListHeaderItemLayout(position);
        return result;
    }

    private View getHeaderViewAndInitHolder(View convertView) {
        View result;
        if (convertView == null) {
            result = inflateHeaderViewAndInitHolder();
        } else {
            result = convertView;
            mHeaderHolder = (HeaderViewHolder) result.getTag();
        }
        return result;
    }

    private View inflateHeaderViewAndInitHolder() {
        View view;
        // With a null root the attach flag has no effect, and the inflated layout itself is
        // returned.
        view = mInflater.inflate(R.layout.bookmark_list_header_item, null, true);
        mHeaderHolder = new HeaderViewHolder();
        mHeaderHolder.mEditionTitle = (TextView) view
                .findViewById(R.id.bookmark_header_item_edition_title);
        view.setTag(mHeaderHolder);
        return view;
    }

    private void setUpListHeaderItemLayout(int position) {
        Bookmark bookmark = mBookmarks.get(position);
        trySetUpHeaderTexts(bookmark);
    }

    private void trySetUpHeaderTexts(Bookmark bookmark) {
        try {
            setUpHeaderTexts(bookmark);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: trySetUpHeaderTexts ::" + ex, ex);
        }
    }

    private void setUpHeaderTexts(Bookmark bookmark) throws InvalidObjectException ,
            EditionNotFoundException {
        // Header text comes from the bookmark at the given position, using the same getCoverTitle
        // call as the cell title.
        mHeaderHolder.mEditionTitle.setText(bookmark.getCoverTitle());
    }

    private class HeaderViewHolder {
        private TextView mEditionTitle;
    }
}
