/*
 * Lays out an edition's pages as toolbar rows. Row 0 shows the first page alone, and each later
 * row p shows pages 2p-1 and 2p; with an even page count the final row shows only its left page.
 * getView binds a recycled or newly inflated row to the shared mHolder field, and every setup
 * helper then reads that field, so they only work inside that getView call. The selected page is
 * stored as a page index and mapped to a row with getPositionOfPageIndex. A click updates it,
 * moves the highlight between holders and posts a ReaderNavigationPageItemClickEvent on the event
 * bus.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationPageItemClickEvent;

import java.util.ArrayList;
import java.util.List;

public class ToolbarPageAdapter extends BaseToolbarAdapter<Page>{

    private static final String LOG_TAG = ToolbarPageAdapter.class.getSimpleName();
    private Context mContext;
    private List<Page> mPages = new ArrayList<>();
    /**
     * Holder of the row being bound; the setup helpers read it, so it is valid only from
     * getViewAndInitHolder to the end of the same getView.
     */
    private ViewHolder mHolder;
    /**
     * Thumbnail size in pixels. It stays 0 by 0 until setItems or addItems runs with a non-empty
     * list, even when pages were passed to the constructor.
     */
    private Dimension mPageImageDimension;
    /**
     * Page index, not row position, of the selected page; it starts at 0, which puts the highlight
     * on row 0.
     */
    private int mSelectedPageIndex;
    /**
     * Holder highlighted last, remembered so that a click can clear it before highlighting the
     * clicked row.
     */
    private ViewHolder mCurrentSelectedItem;

    public ToolbarPageAdapter(Context context) {
        this(context, new ArrayList<Page>());
    }

    public ToolbarPageAdapter(Context context, List<Page> pages) {
        mContext = context;
        // The list is kept by reference, so a later addItems appends into the caller's list.
        mPages = pages;
        mPageImageDimension = new Dimension(0, 0);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Must run first, because it assigns mHolder, which setUpListItemLayout and all its
        // helpers use.
        view = getViewAndInitHolder(view);
        setUpListItemLayout(position);
        return view;
    }

    private View getViewAndInitHolder(View view) {
        if(view == null) view = inflateViewAndInitHolder();
        else mHolder = (ViewHolder) view.getTag();
        return view;
    }

    private View inflateViewAndInitHolder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.toolbar_adapter_item_page, null);
        mHolder = new ViewHolder();
        mHolder.mLayoutLeft = view.findViewById(R.id.toolbar_adapter_page_item_layout_left);
        mHolder.mLayoutRight = view.findViewById(R.id.toolbar_adapter_page_item_layout_right);
        mHolder.mImageLeft = (ImageView) view.findViewById(R.id.toolbar_adapter_page_item_image_left);
        mHolder.mImageRight = (ImageView) view.findViewById(R.id.toolbar_adapter_page_item_image_right);
        mHolder.mPageNumberLeft = (TextView) view.findViewById(R.id.toolbar_adapter_page_item_left_number);
        mHolder.mPageNumberRight = (TextView) view.findViewById(R.id.toolbar_adapter_page_item_right_number);
        applyBrandingSettings();
        view.setTag(mHolder);
        return view;
    }

    private void applyBrandingSettings() {
        mHolder.mPageNumberLeft.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
        mHolder.mPageNumberRight.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
    }

    private void setUpListItemLayout(int position) {
        // Bitmaps are cleared first so a recycled row does not keep the previous row's thumbnail
        // while the new one loads. Page indices are set before handleSelection because the holder
        // compares the selected index against them.
        setHolderDefaultBitmap();
        setHolderPageIndex(position);
        handleSelection(position);
        setUpPage(position);
    }

    private void setHolderDefaultBitmap() {
        mHolder.mImageLeft.setImageBitmap(null);
        mHolder.mImageRight.setImageBitmap(null);
    }

    private void setHolderPageIndex(int position) {
        // On row 0 both indices are page 0. On the last row of an even page count the right index
        // repeats the left one, because getRightPage clamps. In both cases the holder's portrait
        // logic highlights both sides.
        mHolder.mLeftPageIndex = getLeftPage(position).mIndex;
        mHolder.mRightPageIndex = getRightPage(position).mIndex;
    }

    private void handleSelection(int position) {
        // With selected index 3, which maps to row 2, only row 2 is highlighted. Every other bound
        // row has both sides cleared, which also resets a recycled view's old highlight.
        if(getPositionOfPageIndex(mSelectedPageIndex) == position) {
            mHolder.setSelected(mSelectedPageIndex);
            mCurrentSelectedItem = mHolder;
        } else {
            mHolder.setLeftUnselected();
            mHolder.setRightUnselected();
        }
    }

    private void setUpPage(int position) {
        // With 5 pages the rows are 0:[_,0], 1:[1,2], 2:[3,4]. With 4 pages they are 0:[_,0],
        // 1:[1,2], 2:[3,_].
        if(isFirstItem(position)) {
            setUpRightPage(position);
            hideLeftPage();
        } else if(isLastItem(position)) {
            setUpLeftPage(position);
            hideRightPage();
        } else {
            setUpLeftPage(position);
            setUpRightPage(position);
        }
    }

    private void setUpRightPage(int position) {
        Page rightPage = getRightPage(position);
        setRightOnClickListener(rightPage.mIndex, mHolder);
        setPageNumber(mHolder.mPageNumberRight, rightPage);
        displayPageAtImageView(rightPage, mHolder.mLayoutRight, mHolder.mImageRight, mHolder.mPageNumberRight);
    }

    /**
     * Right page of row p is page 2p, clamped to the last page. For example, row 2 of 4 pages asks
     * for index 4 and gets page 3, so setHolderPageIndex and getRightPageId still receive a page.
     */
    private Page getRightPage(int position) {
        int numberOfPages = mPages.size();
        int rightPageIndex = position * 2;
        if (isFirstItem(position)) return mPages.get(0);
        if (rightPageIndex >= numberOfPages) return mPages.get(numberOfPages - 1);
        else return mPages.get(rightPageIndex);
    }

    private void setRightOnClickListener(int pageIndex, ViewHolder holder) {
        setOnClickListener(pageIndex, holder.mLayoutRight, holder);
    }

    /**
     * The listener captures the page index and holder at bind time and is reinstalled on every
     * bind, so a recycled view reports the page it currently shows.
     */
    private void setOnClickListener(final int pageIndex, View view, final ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedPageIndex = pageIndex;
                setOldItemUnselected();
                handleSetClickedItemSelected();
                EventBusProvider.getInstance().post(new ReaderNavigationPageItemClickEvent(pageIndex));
            }

            private void setOldItemUnselected() {
                if (mCurrentSelectedItem != null) {
                    mCurrentSelectedItem.setLeftUnselected();
                    mCurrentSelectedItem.setRightUnselected();
                }
            }

            private void handleSetClickedItemSelected() {
                // On Lollipop and later the new highlight appears 300 ms after the click, while
                // the old one is cleared at once, so for that time no row is highlighted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    setClickedItemSelectedWithDelay();
                else setClickedItemSelected();
            }

            private void setClickedItemSelectedWithDelay() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setClickedItemSelected();
                    }
                }, 300);
            }

            private void setClickedItemSelected() {
                // Makes the clicked holder the one cleared on the next click, then highlights its
                // side or sides according to orientation.
                mCurrentSelectedItem = holder;
                mCurrentSelectedItem.setSelected(pageIndex);
            }
        });
    }

    private void setPageNumber(TextView status, Page rightPage) {
        // Shows the page's mPosition, not its index, as the page number.
        status.setText(String.valueOf(rightPage.mPosition));
    }

    private void displayPageAtImageView(Page page, View layout, ImageView imageView, TextView status) {
        // Visibility is restored on each bind because a recycled view may have had this side
        // hidden as a first or last row.
        layout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutLeftParams = imageView.getLayoutParams();
        // Every thumbnail gets the size computed from page 0, so all thumbnails share its aspect
        // ratio.
        layoutLeftParams.width = mPageImageDimension.mWidth;
        layoutLeftParams.height = mPageImageDimension.mHeight;
        imageView.setLayoutParams(layoutLeftParams);
        status.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
        BitmapLoader.loadBitmapWithAnimation(page.getThumbnailPath(), imageView, null);
    }

    private void hideLeftPage() {
        mHolder.mLayoutLeft.setVisibility(View.GONE);
    }

    private void setUpLeftPage(int position) {
        Page leftPage = getLeftPage(position);
        setLeftOnClickListener(leftPage.mIndex, mHolder);
        setPageNumber(mHolder.mPageNumberLeft, leftPage);
        displayPageAtImageView(leftPage, mHolder.mLayoutLeft, mHolder.mImageLeft, mHolder.mPageNumberLeft);
    }

    private boolean isLastItem(int position) {
        // True only for an even count: with 6 pages, row 3 is last and shows page 5 alone. With an
        // odd count no row matches, and the final row shows both pages.
        return position * 2 == mPages.size();
    }

    private Page getLeftPage(int position) {
        // Left page of row p is page 2p-1. Row 0 returns page 0, which setHolderPageIndex and
        // getLeftPageId use even though that side is hidden.
        return isFirstItem(position) ? mPages.get(0) : mPages.get((position * 2) - 1);
    }

    private boolean isFirstItem(int position) {
        return position == 0;
    }

    private void setLeftOnClickListener(int pageIndex, ViewHolder holder) {
        setOnClickListener(pageIndex, holder.mLayoutLeft, holder);
    }

    private void hideRightPage() {
        mHolder.mLayoutRight.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        // The first item shows only the first page, every further item shows two pages
        int numberOfPages = mPages.size();
        // 5 pages give 3 rows, 4 pages give 3 rows, 1 page gives 1 row.
        return numberOfPages == 0 ? 0 : (numberOfPages / 2) + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return mPages == null || mPages.isEmpty();
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_pages);
    }

    @Override
    public void setItems(List<Page> listItems) {
        // The new first page sets the thumbnail size before the list is told to rebind.
        mPages = listItems;
        initPageImageDimensionIfNeeded();
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<Page> listItems) {
        // Appends into the current list object. The size is recomputed from page 0, which changes
        // only if the list was empty before.
        mPages.addAll(listItems);
        initPageImageDimensionIfNeeded();
        this.notifyDataSetChanged();
    }

    private void initPageImageDimensionIfNeeded() {
        if(!mPages.isEmpty()) initPageDimension();
    }

    private void initPageDimension() {
        int currentWidth = (int) mContext.getResources().getDimension(R.dimen.page_thumbnail_width);
        Page page = mPages.get(0);
        // Keeps page 0's aspect ratio: a 120 px width for a 1000 x 1500 page gives scale 0.12 and
        // height 180.
        float scaleFactor = (float) currentWidth / (float) page.mWidth;
        int currentHeight = (int) (page.mHeight * scaleFactor);
        mPageImageDimension = new Dimension(currentWidth, currentHeight);
    }

    @Override
    public Class<Page> getItemClass() {
        return Page.class;
    }

    /**
     * Used only by refreshVisiblePageThumbnails; follows the same layout and clamping as
     * getLeftPage and getRightPage.
     */
    private long getLeftPageId(int position) {
        Page leftPage = getLeftPage(position);
        return leftPage.mId;
    }

    private long getRightPageId(int position) {
        Page rightPage = getRightPage(position);
        return rightPage.mId;
    }

    private class ViewHolder {

        private int mLeftPageIndex;
        private int mRightPageIndex;
        private ImageView mImageLeft;
        private ImageView mImageRight;
        private View mLayoutLeft;
        private View mLayoutRight;
        private TextView mPageNumberLeft;
        private TextView mPageNumberRight;

        public void setLeftUnselected() {
            mLayoutLeft.setSelected(false);
        }

        public void setRightUnselected() {
            mLayoutRight.setSelected(false);
        }

        public void setSelected(int selectedPageIndex) {
            // In landscape both sides of the row are highlighted; in portrait, only the side
            // showing the selected page.
            if(Utils.isDeviceInPortrait()) setSelectedForPortrait(selectedPageIndex);
            else {
                setLeftPageSelected();
                setRightPageSelected();
            }
        }

        private void setSelectedForPortrait(int selectedPageIndex) {
            // When both sides carry the same index, as on row 0 or on the last row of an even
            // count, neither exclusive branch matches and both sides are highlighted.
            if(selectedPageIndex == mLeftPageIndex && selectedPageIndex != mRightPageIndex) {
                setLeftPageSelected();
                setRightUnselected();
            } else if (selectedPageIndex == mRightPageIndex && selectedPageIndex != mLeftPageIndex){
                setRightPageSelected();
                setLeftUnselected();
            } else {
                setLeftPageSelected();
                setRightPageSelected();
            }
        }

        public void setLeftPageSelected() {
            mLayoutLeft.setSelected(true);
        }

        public void setRightPageSelected() {
            mLayoutRight.setSelected(true);
        }
    }

    /**
     * Only stores the index; the highlight moves when rows are next bound through handleSelection.
     */
    public void handleSetSelectedPageIndex(int index) {
        if(Utils.isDeviceInLandscape()) setSelectedPageIndexLandscape(index);
        else setSelectedPortraitPageIndex(index);
    }

    private void setSelectedPortraitPageIndex(int index) {
        if (mSelectedPageIndex != index) setSelectedPageIndex(index);
    }

    private void setSelectedPageIndexLandscape(int index) {
        // In landscape the index changes only when the new page lies on another row, so going from
        // page 3 to page 4 (both on row 2) keeps 3.
        if(getPositionOfPageIndex(mSelectedPageIndex) !=
                getPositionOfPageIndex(index)) setSelectedPageIndex(index);
    }

    private void setSelectedPageIndex(int index) {mSelectedPageIndex = index; }

    public int getSelectedPageIndex() { return mSelectedPageIndex; }

    public int getSelectedPagePosition() {
        return getPositionOfPageIndex(mSelectedPageIndex);
    }

    /**
     * Reverses the row layout: odd k goes to row k/2+1 (left side) and even k goes to row k/2
     * (right side), so 3 and 4 both give row 2. This matches getLeftPage and getRightPage when
     * each page's mIndex equals its list position.
     */
    private int getPositionOfPageIndex(int pageIndex) {
        int position;
        if(pageIndex == 0) position = pageIndex;
        else if(pageIndex % 2 == 0) position = pageIndex / 2;
        else position = (pageIndex / 2) + 1;
        return position;
    }

    public void refreshVisiblePageThumbnails(long pageId, int firstVisibleIndex, int visibleItemCount) {
        // Checks rows firstVisibleIndex through firstVisibleIndex + visibleItemCount - 1. One
        // notifyDataSetChanged rebinds them all, so the loop stops at the first match.
        for(int i = 0; i < visibleItemCount; i++) {
            int pos = i + firstVisibleIndex;
            boolean refreshedVisibleBitmaps = (getLeftPageId(pos) == pageId) || (getRightPageId(pos) == pageId);
            if(refreshedVisibleBitmaps) {
                notifyDataSetChanged();
                break;
            }
        }
    }

}
