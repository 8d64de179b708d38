/*
 * Shows the user's bookmarks from the local database in a sticky-header grid and reacts to taps on
 * them. A normal tap looks up the bookmarked edition's cover and opens the reader at the saved
 * page through OpenCoverHelper. When the page is missing, it falls back to opening the reader at
 * the edition's page count. In edit mode, which the Branding flag deletion_mode_enabled gates, a
 * tap deletes the bookmark, reloads the grid and leaves edit mode once none remain. The adapter is
 * built in onActivityCreated, and each reader launch uses REQUEST_CODE_OPEN_READER so a returning
 * result reloads the list.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.BookmarksGridAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseEditableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseEditableGridFragment;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class BookmarksFragment extends BaseEditableGridFragment<Bookmark> {

    private static final String LOG_TAG = BookmarksFragment.class.getSimpleName();

    /**
     * Request code for every reader launch from this fragment; onActivityResult reloads the
     * bookmarks only for this code.
     */
    public static final int REQUEST_CODE_OPEN_READER = 1001;

    /**
     * Created in onActivityCreated; refreshBookmarks, isInEditMode and the empty-text check all
     * dereference it, so they need it to exist first.
     */
    private BookmarksGridAdapter mGridAdapter;

    /**
     * Visible only while the adapter has no items; see handleNoBookmarksTextVisibility.
     */
    private TextView mNoBookmarksText;

    public BookmarksFragment(){
        // Hands the layout and the grid's view id to the base class.
        super(R.layout.bookmarks_fragment, R.id.bookmarks_grid);
    }

    public static BookmarksFragment instantiateDefault(Context context){
        return (BookmarksFragment) instantiate(context, BookmarksFragment.class.getName());
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        initNoBookmarksText(rootView);
    }

    private void initNoBookmarksText(View rootView) {
        mNoBookmarksText = (TextView) rootView.findViewById(R.id.bookmarks_fragment_no_bookmarks_text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initBookmarksGridAdapter();
    }

    private void initBookmarksGridAdapter() {
        // Builds the adapter only while the fragment is attached to its activity.
        if(isAdded()) {
            List<Bookmark> bookmarks = DatabaseHelper.getBookmarks();
            mGridAdapter = new BookmarksGridAdapter(mGridView, bookmarks);
            mGridView.setAdapter(mGridAdapter);
            // Needs mNoBookmarksText, assigned in initViews, to be set already.
            handleNoBookmarksTextVisibility();
        }
    }

    @Override
    protected void initGridView(View rootView) {
        super.initGridView(rootView);
        // Reassigns the inherited mGridView after the base setup, cast to the sticky-headers grid
        // that BookmarksGridAdapter is given.
        mGridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.bookmarks_grid);
    }

    @Override
    public BaseEditableImageAdapter<Bookmark> getGridAdapter() {
        return mGridAdapter;
    }

    @Override
    public void onItemClickInEditMode(View itemView, Bookmark bookmark) {
        // Deletion errors are only logged, so the count check below still runs against whatever
        // the database now holds.
        tryDeleteBookmark(bookmark);
        checkIfStillBookmarksLeft();
    }

    /**
     * Any exception from the delete, including the three declared not-found types, is logged and
     * swallowed.
     */
    private void tryDeleteBookmark(Bookmark bookmark) {
        try {
            deleteBookmark(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
        }
    }

    private void deleteBookmark(Bookmark bookmark)
            throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        // Deletes first, then re-reads the whole list so the grid shows what the database now
        // holds.
        DatabaseHelper.deleteBookmark(bookmark);
        refreshBookmarks();
    }

    /**
     * Reloads all bookmarks from the database into the existing adapter and updates the empty
     * text; requires onActivityCreated to have built the adapter.
     */
    public void refreshBookmarks() {
        List<Bookmark> bookmarks = DatabaseHelper.getBookmarks();
        mGridAdapter.refreshBookmarks(bookmarks);
        handleNoBookmarksTextVisibility();
    }

    private void checkIfStillBookmarksLeft() {
        // Deleting the only bookmark makes the count 0, which switches edit mode off.
        if(DatabaseHelper.getBookmarksCount() == 0) {
            disableEditMode();
        }
    }

    @Override
    public void onItemClick(View itemView, Bookmark bookmark) {
        tryOpenEdition(bookmark);
    }

    /**
     * A cover or edition lookup that fails shows the not-published toast; a missing page instead
     * tries the payment-page fallback with the same bookmark.
     */
    private void tryOpenEdition(Bookmark bookmark) {
        try {
            openEdition(bookmark);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            toastLong(R.string.toast_edition_not_published);
        } catch (EditionNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            toastLong(R.string.toast_edition_not_published);
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: tryOpenEdition ::", e);
            tryOpenEditionOnPaymentPage(bookmark);
        }
    }

    @Override
    public void toggleEditMode() {
        // With the flag off, this method never toggles edit mode.
        if(Branding.getBoolean("deletion_mode_enabled")){
            toggleDeleteModeIfNeeded();
        }
    }

    private void toggleDeleteModeIfNeeded() {
        int bookmarksCount = DatabaseHelper.getBookmarks().size();
        // With an empty list, edit mode is not toggled and a toast explains why.
        if(bookmarksCount > 0) {
            super.toggleEditMode();
        }else{
            toastLong(R.string.toast_no_bookmarks_to_delete);
        }

    }

    /**
     * Looks up the cover by the bookmark's edition id and hands it to OpenCoverHelper, whose
     * listener opens the reader at the bookmark's page index; the declared exceptions propagate to
     * tryOpenEdition.
     */
    private void openEdition(Bookmark bookmark)
            throws CoverNotFoundException, PageNotFoundException, EditionNotFoundException {
        long editionId = bookmark.getEditionId();
        Cover cover = DatabaseHelper.getCover(editionId);
        OpenCoverHelper openCoverHelper = new OpenCoverHelper(createOpenCoverListener(bookmark.getPageIndex()));
        openCoverHelper.handleOpenCoverIfNetwork(cover);
    }

    /**
     * pageIndex is final so the anonymous listener can capture it for onLaunchReader.
     */
    private OpenCoverHelper.Listener createOpenCoverListener(final int pageIndex) {
        return new OpenCoverHelper.Listener() {
            @Override
            public void onLaunchReader(Cover cover) {
                // Uses the request code so onActivityResult refreshes the grid when the reader
                // returns.
                ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pageIndex, REQUEST_CODE_OPEN_READER);
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener positiveOnClickListener,
                                                        CompoundButton.OnCheckedChangeListener checkedChangeListener) {
                // Passes the helper's own click and checkbox listeners through, so the helper
                // decides what the OK button and the checkbox do.
                DialogHelper.showDialogWithCheckBox(mContext, R.string.alert_dialog_should_delete_edition_title,
                        R.string.alert_dialog_should_delete_edition_message, R.string.ok, R.string.go_to_settings,
                        R.string.dont_show_dialog_again, positiveOnClickListener, checkedChangeListener);
            }

            @Override
            public void onLaunchSettings() {
                ActivityLauncher.launchSettingsDialog(mContext);
            }

            @Override
            public void onOpenFailed(Exception e) {
                // The exception itself is ignored; the user only sees a generic reader error
                // toast.
                toastLong(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog() {
                showProgressDialog();
            }

            @Override
            public void onDismissProgressDialog() {
                dismissProgressDialog();
            }
        };
    }

    /**
     * Any failure of the fallback is only logged, so the user gets no feedback in that case.
     */
    private void tryOpenEditionOnPaymentPage(Bookmark bookmark) {
        try {
            openEditionOnPaymentPage(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryOpenEditionOnPaymentPage ::", e);
        }
    }

    private void openEditionOnPaymentPage(Bookmark bookmark) throws CoverNotFoundException, EditionNotFoundException {
        long editionId = bookmark.getEditionId();
        Cover cover = DatabaseHelper.getCover(editionId);
        // The page count is narrowed from long to int and used as the page to open; a 12-page
        // edition opens the reader with page argument 12.
        int pagesCount = (int) DatabaseHelper.getPagesCountOfEdition(editionId);
        ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pagesCount,
                REQUEST_CODE_OPEN_READER);
    }

    private void handleNoBookmarksTextVisibility() {
        // VISIBLE when the adapter is empty, GONE otherwise; after deleting the last bookmark the
        // count is 0 and the text appears.
        int val = mGridAdapter.getCount() == 0 ? View.VISIBLE : View.GONE;
        mNoBookmarksText.setVisibility(val);
    }

    public boolean isInEditMode() {
        return mGridAdapter.isInEditMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes reach only the base implementation.
        if(requestCode == REQUEST_CODE_OPEN_READER) {
            refreshBookmarks();
        }
    }
}
