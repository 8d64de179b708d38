/*
 * Binds a list of Cover objects to grid item views, one view per edition. Each getView call reuses
 * or inflates an item view and stores its holder in the shared mHolder field. It then fills the
 * image, texts, badge, edit-mode styling, download state, info listener and, in edit mode, the
 * file size. Helpers that read mHolder must run inside that bind, so callbacks that fire later
 * capture the holder or view as a local instead. Selection lives on the Cover objects themselves:
 * setCovers carries it over by edition id, and getSelectedCovers and getCoversToDelete read it
 * back.
 */
package com.zaltafen.pmx_client.adapters;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.enums.EditMode;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.download.messengers.AutoReplyMessageListener;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.SwapIconView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

public class CoversGridAdapter extends BaseAdapterViewWithHeaderAdapter<Cover> {

    /**
     * Holder for one item view, stored as the view's tag so a recycled view can hand it back;
     * mFileSizeTask keeps the last file size task started for this item so a later bind can cancel
     * it.
     */
    private class ViewHolder extends BaseAdapterViewWithHeaderAdapter<Cover>.BaseViewHolder {
        private NetworkImageView mImageView;
        private IconView mDownloadedIcon;
        private TextView mTitle;
        private TextView mPublishedAt;
        private SwapIconView mSelectedIcon;
        private TextView mDownloadText;
        private IconView mCancelDownloadIcon;
        private ProgressBar mDownloadProgressBar;
        private IconView mInfoIcon;
        private TextView mFileSize;
        private TextView mNewBadge;
        private AutomaticInvokerTask<Long> mFileSizeTask;
    }

    private static final String LOG_TAG = CoversGridAdapter.class.getSimpleName();
    private DownloadManager mDownloadManager;
    /**
     * Backing list; the constructor keeps the caller's list reference, so addCovers and
     * clearCovers change that same list.
     */
    private List<Cover> mCovers;
    private LayoutInflater mInflater;
    /**
     * Target width and estimated height in pixels, read from dimension resources and used by
     * handleSetImageDimensions.
     */
    private float mImageWidth;
    private float mImageHeight;
    private EditMode mEditMode;
    /**
     * Holder of the item bound by the latest getView call; it is replaced on every call, so it is
     * only valid during that bind.
     */
    private ViewHolder mHolder;

    public CoversGridAdapter(GridView gridView) {
        // Starts with no header and an empty ArrayList, which addCovers can append to.
        this(gridView, null, new ArrayList<Cover>());
    }

    public CoversGridAdapter(GridView gridView, View viewHeader, List<Cover> covers) {
        super(gridView, viewHeader, R.id.covers_grid_item_container, covers);
        mCovers = covers;
        mInflater = LayoutInflater.from(mContext);
        mDownloadManager = DownloadManager.getInstance();
        mImageWidth = mContext.getResources().getDimension(R.dimen.cover_in_grid_width);
        mImageHeight = mContext.getResources().getDimension(R.dimen.cover_in_grid_height);

        // Marks each cover's download status before the grid first draws.
        updateCoverDownloadedStatus();
    }

    public void setCovers(List<Cover> covers) {
        // Must run before mCovers is replaced, because getSelectedCovers reads the old list.
        applySelectionToNewCovers(covers);
        mCovers = covers;
        notifyDataSetChanged();
    }

    /**
     * For each selected cover in the current list, marks the first new cover with the same edition
     * id as selected; nothing is deselected. Example: old selected ids {5, 9}, new ids [9, 3]
     * gives only id 9 selected.
     */
    private void applySelectionToNewCovers(List<Cover> newCovers) {
        for(Cover selectedCover : getSelectedCovers()) {
            for(Cover newCover : newCovers) {
                if(newCover.mEditionId == selectedCover.mEditionId) {
                    newCover.setSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * Swaps the list and redraws through the base class's updateViewsExceptImages instead of
     * notifyDataSetChanged, so updateCoverDownloadedStatus does not run on this path.
     */
    public void refreshCoversDataExceptImages(List<Cover> covers) {
        mCovers = covers;
        updateViewsExceptImages();
    }

    /**
     * Only decides which covers get a fully opaque selection icon; nothing is redrawn here.
     */
    public void setEditMode(EditMode editMode) {
        mEditMode = editMode;
    }

    @Override
    public void notifyDataSetChanged() {
        // Status is refreshed before super so the rebuilt views read the current download state.
        updateCoverDownloadedStatus();
        super.notifyDataSetChanged();
    }

    private void updateCoverDownloadedStatus() {
        for (Cover cover : mCovers) {
            cover.updateDownloadStatus();
        }
    }

    public void disableEditMode() {
        // Clears every cover's selection before the base class leaves edit mode, so re-entering
        // edit mode starts with nothing selected.
        for (Cover cover : mCovers) {
            cover.setSelected(false);
        }
        super.disableEditMode();
    }

    @Override
    public int getCount() {
        return mCovers.size();
    }

    @Override
    public Cover getItem(int position) {
        return mCovers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The edition id serves as the stable item id.
        return mCovers.get(position).mEditionId;
    }

    @Override
    public View getView(final int position, final View convertView) {
        // The holder must be set before setUpGridItemLayout, since every helper it calls reads
        // mHolder.
        View updatedView = getViewAndInitHolder(convertView);

        setUpGridItemLayout(position);
        return updatedView;
    }

    @Override
    public BaseAdapterViewWithHeaderAdapter<Cover>.BaseViewHolder getViewHolder() {
        return mHolder;
    }

    /**
     * Inflates a new view when there is none to recycle; otherwise it takes the holder back from
     * the recycled view's tag.
     */
    private View getViewAndInitHolder(final View convertView) {
        View updatedView;
        if (convertView == null) {
            updatedView = inflateViewAndInitHolder();
        } else {
            updatedView = convertView;
            mHolder = (ViewHolder) updatedView.getTag();
        }
        return updatedView;
    }

    private View inflateViewAndInitHolder() {
        View updatedView;
        updatedView = mInflater.inflate(R.layout.covers_grid_item, null);
        mHolder = new ViewHolder();
        mHolder.mImageView = (NetworkImageView) updatedView.findViewById(R.id.covers_grid_item_image);
        mHolder.mDownloadedIcon = (IconView) updatedView.findViewById(R.id.covers_grid_item_image_loaded_corner);
        mHolder.mTitle = (TextView) updatedView.findViewById(R.id.covers_grid_item_title);
        mHolder.mPublishedAt = (TextView) updatedView.findViewById(R.id.covers_grid_item_published_at);
        mHolder.mNewBadge = (TextView) updatedView.findViewById(R.id.covers_grid_item_new_badge);
        mHolder.mSelectedIcon = (SwapIconView) updatedView.findViewById(R.id.covers_grid_item_selected_icon);
        mHolder.mDownloadText = (TextView) updatedView.findViewById(R.id.covers_grid_item_download_text);
        mHolder.mCancelDownloadIcon = (IconView) updatedView.findViewById(R.id.covers_grid_item_cancel_download_icon);
        mHolder.mDownloadProgressBar = (ProgressBar) updatedView.findViewById(R.id.covers_grid_item_download_bar);
        mHolder.mInfoIcon = (IconView) updatedView.findViewById(R.id.covers_grid_item_info_icon);
        mHolder.mFileSize = (TextView) updatedView.findViewById(R.id.covers_grid_item_filesize_text);
        // The tag is what lets getViewAndInitHolder recover this holder when the view is recycled.
        updatedView.setTag(mHolder);
        return updatedView;
    }

    private void setUpGridItemLayout(int position) {
        // Every step below writes into mHolder, the holder for this position.
        final Cover cover = mCovers.get(position);
        handleSetUpImage(cover);
        trySetUpCoverTexts(cover);
        setUpBadge(cover);
        checkEditMode(cover);
        handleDownloadStatus(mHolder, cover);
        setInfoIconListener(cover);
        initFileSizeIfNeededAsync(cover);
    }

    private void handleSetUpImage(Cover cover) {
        // When shouldUpdateImage returns false, the image view keeps what it already shows.
        if(shouldUpdateImage()) {
            setUpImage(cover);
        }
    }

    private void setUpImage(final Cover cover) {
        mHolder.mImageView.setImageUrl(cover.mImageUrl, mImageLoader);

        // The listener captures this item's holder, so it resizes this row when the image arrives.
        final ViewHolder holder = mHolder;
        mHolder.mImageView.setOnImageLoadedListener(new NetworkImageView.OnImageLoadedListener() {

            @Override
            public void onImageLoaded(Bitmap bitmap) {
                handleSetImageDimensions(holder, bitmap);
            }
        });
    }

    /**
     * Fixes the width at mImageWidth and scales the height to keep the bitmap's aspect ratio. A
     * zero side falls back to the estimated dimension. Example: mImageWidth 200 and a 400x600
     * bitmap give ratio 0.5 and height 300; a 0x0 bitmap gives ratio 1 and height mImageHeight.
     */
    private void handleSetImageDimensions(ViewHolder holder, Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        //If image has not been downloaded yet then apply the estimated dimensions from xml
        float realWidth = (bitmapWidth == 0)? mImageWidth : bitmapWidth;
        float realHeight = (bitmapHeight == 0)? mImageHeight : bitmapHeight;

        //Calculate ratio to set to xml estimated so that image fits in the grid
        float ratio = mImageWidth / realWidth;

        ViewGroup.LayoutParams layoutParams = holder.mImageView.getLayoutParams();
        layoutParams.width = (int) (mImageWidth);
        layoutParams.height = (int) (realHeight * ratio);

        holder.mImageView.setLayoutParams(layoutParams);
    }

    /**
     * On InvalidObjectException the error is only logged; the title is already set, and the date
     * view keeps whatever text the reused view had.
     */
    private void trySetUpCoverTexts(Cover cover) {
        try {
            setUpCoverTexts(cover);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: trySetUpCoverTexts ::" + e.getMessage());
        }
    }

    private void setUpCoverTexts(final Cover cover) throws InvalidObjectException {
        mHolder.mTitle.setText(cover.mTitle);

        // Uses the preformatted date string when present and only formats mPublishedAt when it is
        // null.
        String publicationDate = cover.mPublishedAtAsString != null?
                cover.mPublishedAtAsString :
                Utils.formatDate(cover.mPublishedAt);

        mHolder.mPublishedAt.setText(publicationDate);
    }

    private void setUpBadge(Cover cover) {
        if(cover.mIsNew) {
            mHolder.mNewBadge.setVisibility(View.VISIBLE);
        } else {
            mHolder.mNewBadge.setVisibility(View.GONE);
        }
    }

    private void checkEditMode(Cover cover) {
        if (isInEditMode()) {
            showItemAsEditable(cover);
        } else {
            clearEditMode();
        }
    }

    /**
     * The selection icon is filled for selected covers, the other views are dimmed to 0.3, and the
     * file size view shows only for downloaded covers, whose size initFileSizeIfNeededAsync loads.
     */
    private void showItemAsEditable(Cover cover) {
        mHolder.mSelectedIcon.setVisibility(View.VISIBLE);
        mHolder.mSelectedIcon.setIcon((cover.isSelected()) ? R.string.icon_circle_checkmark_filled : R.string.icon_circle_checkmark);
        mHolder.mSelectedIcon.setAlpha(getSelectedIconAlpha(cover));
        mHolder.mImageView.setAlpha(0.3f);
        mHolder.mTitle.setAlpha(0.3f);
        mHolder.mPublishedAt.setAlpha(0.3f);
        mHolder.mInfoIcon.setAlpha(0.3f);
        mHolder.mDownloadedIcon.setAlpha(0.3f);
        mHolder.mFileSize.setVisibility(cover.isDownloaded() ? View.VISIBLE : View.GONE);
    }

    /**
     * Full opacity only when the cover can take part in the current mode: a shareable PDF in
     * PDF_SHARING, or a downloaded cover in DELETION. Every other case, including a null mode,
     * gives 0.3.
     */
    private float getSelectedIconAlpha(Cover cover) {
        return ((mEditMode == EditMode.PDF_SHARING && cover.isPdfSharable())
                || (mEditMode == EditMode.DELETION && cover.isDownloaded()))? 1.0f : 0.3f;
    }

    /**
     * Restores full opacity and hides the edit-only views, since a recycled view may still carry
     * edit styling.
     */
    private void clearEditMode() {
        mHolder.mImageView.setAlpha(1.0f);
        mHolder.mTitle.setAlpha(1.0f);
        mHolder.mPublishedAt.setAlpha(1.0f);
        mHolder.mInfoIcon.setAlpha(1.0f);
        mHolder.mDownloadedIcon.setAlpha(1.0f);
        mHolder.mFileSize.setVisibility(View.GONE);
        mHolder.mSelectedIcon.setVisibility(View.GONE);
    }

    /**
     * DownloadManager answers asynchronously, so the listener writes to the holder passed in
     * rather than to mHolder, which may belong to another item by the time the reply arrives.
     */
    private void handleDownloadStatus(final ViewHolder holder, final Cover cover) {
        mDownloadManager.isDownloadInProgress(cover.mEditionId, new AutoReplyMessageListener<Boolean>(Boolean.class) {

            @Override
            public void handleReceivedData(final Boolean isInProgress) {
                //1. Check if edition is downloading.
                if (isInProgress) {
                    //2. If edition is downloading then remove repetitive texts, show an icon and a progress bar if necessary.
                    hideCoverTexts(holder);
                    showDownloadViews(holder);
                    // The cancel listener is bound to this cover's edition id and is replaced each
                    // time the item is bound while downloading.
                    setDownloadCancelIconListener(holder, cover.mEditionId);
                } else {
                    //3. If edition is not downloading then we check if it exists in local.
                    setUpDownloadedIcon(holder, cover);
                    hideDownloadViews(holder);
                    //4. If it exists in local then an icon showing "local status" is added.
                    //5. The texts removed before (title and publish time) are shown again.
                    showCoverTexts(holder);
                }
            }
        });
    }


    /**
     * INVISIBLE keeps the texts' space in the layout, so the item does not change size while the
     * download views take over.
     */
    private void hideCoverTexts(ViewHolder holder) {
        holder.mTitle.setVisibility(View.INVISIBLE);
        holder.mPublishedAt.setVisibility(View.INVISIBLE);
        holder.mInfoIcon.setVisibility(View.GONE);
    }

    private void showDownloadViews(final ViewHolder holder) {
        holder.mDownloadText.setVisibility(View.VISIBLE);
        holder.mCancelDownloadIcon.setVisibility(View.VISIBLE);
        holder.mDownloadProgressBar.setVisibility(View.VISIBLE);
        // The downloaded corner icon is hidden while a download is running.
        holder.mDownloadedIcon.setVisibility(View.GONE);
    }

    private void setDownloadCancelIconListener(ViewHolder holder, final long editionId) {
        //When cancel icon is clicked download is canceled.
        holder.mCancelDownloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDownloadManager.cancelEditionDownload(editionId);
            }
        });
    }

    /**
     * Downloaded covers show the corner icon and no info icon; other covers show the info icon
     * only when their description is not empty.
     */
    private void setUpDownloadedIcon(ViewHolder holder, Cover cover) {
        if (cover.isDownloaded()) {
            holder.mDownloadedIcon.setVisibility(View.VISIBLE);
            holder.mInfoIcon.setVisibility(View.GONE);
        } else {
            holder.mDownloadedIcon.setVisibility(View.GONE);
            holder.mInfoIcon.setVisibility((TextUtils.isEmpty(cover.mDescription))? View.GONE : View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps these views' space in the layout.
     */
    private void hideDownloadViews(ViewHolder holder) {
        holder.mDownloadText.setVisibility(View.INVISIBLE);
        holder.mCancelDownloadIcon.setVisibility(View.INVISIBLE);
        holder.mDownloadProgressBar.setVisibility(View.INVISIBLE);
    }

    private void showCoverTexts(ViewHolder holder) {
        holder.mTitle.setVisibility(View.VISIBLE);
        holder.mPublishedAt.setVisibility(View.VISIBLE);
    }

    private void setInfoIconListener(final Cover cover) {
        // Replaced on every bind, so a recycled view's info icon always points at the cover it
        // currently shows.
        mHolder.mInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleInfoIconClick(cover);
            }
        });
    }

    /**
     * In edit mode a tap on the info icon leaves edit mode instead of posting; otherwise a
     * CoverInfoEvent carrying the description goes to the event bus.
     */
    private void handleInfoIconClick(final Cover cover) {
        if (isInEditMode()) {
            disableEditMode();
        } else {
            EventBusProvider.getInstance().post(new CoverInfoEvent(cover.mDescription));
        }
    }

    /**
     * The size is only loaded in edit mode, which is the only mode where showItemAsEditable can
     * show mFileSize.
     */
    private void initFileSizeIfNeededAsync(final Cover cover) {
        if(isInEditMode()) {
            initFileSizeAsync(cover);
        }
    }

    private void initFileSizeAsync(final Cover cover) {
        // Cancels a task still RUNNING from an earlier bind of this holder before the reference is
        // overwritten.
        cancelFileSizeTaskIfNeeded();
        initFileSizeAsync(cover, mHolder.mFileSize);
    }

    private void cancelFileSizeTaskIfNeeded() {
        if (isFileSizeTaskRunning()) {
            mHolder.mFileSizeTask.cancel(true);
        }
    }

    private boolean isFileSizeTaskRunning() {
        return mHolder.mFileSizeTask != null && mHolder.mFileSizeTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void initFileSizeAsync(final Cover cover, final TextView fileSizeView) {
        // Cleared first so a recycled view does not show the previous cover's size while the new
        // one loads.
        fileSizeView.setText("");

        // The listener captures fileSizeView rather than reading mHolder, so the result lands in
        // this item's view; it also stores the size on the cover.
        mHolder.mFileSizeTask = FileHelper.getEditionFileSizeTask(
                cover.mEditionId,
                new AutomaticInvokerTaskListener<Long>() {

                    @Override
                    public void onTaskFinished(Long fileSize) {
                        cover.mFileSize = fileSize;
                        // Integer division gives whole megabytes, truncated: 5,500,000 bytes
                        // becomes 5371 after the first division and 5 after the second.
                        fileSizeView.setText(mContext.getString(R.string.file_size, fileSize / 1024 / 1024));
                    }

                }
        );

        Utils.executeBackgroundTask(mHolder.mFileSizeTask);
    }

    public void addCovers(List<Cover> covers) {
        // Appends to the current list and then refreshes download status through
        // notifyDataSetChanged.
        mCovers.addAll(covers);
        notifyDataSetChanged();
    }

    public void clearCovers() {
        mCovers.clear();
        notifyDataSetChanged();
    }

    /**
     * Builds a new list on each call, in the order of mCovers; an empty result means nothing is
     * selected.
     */
    public List<Cover> getSelectedCovers() {
        List<Cover> covers = new ArrayList<Cover>();

        for (Cover cover : mCovers) {
            if (cover.isSelected()) {
                covers.add(cover);
            }
        }

        return covers;
    }

    /**
     * Only selected covers that are also downloaded are returned, since those are the ones with
     * local data to delete.
     */
    public List<Cover> getCoversToDelete() {
        List<Cover> covers = new ArrayList<Cover>();

        for (Cover cover : mCovers) {
            if (cover.isSelected() && cover.isDownloaded()) {
                covers.add(cover);
            }
        }

        return covers;
    }

    @Override
    public int getBackgroundOverlayColorId() {
        return R.color.kiosk_grid_background;
    }

    @Override
    public boolean isParallaxScroll() {
        return true;
    }

}
