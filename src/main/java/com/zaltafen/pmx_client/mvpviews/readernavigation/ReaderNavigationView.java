/*
 * The panel is driven by adapter type: the same ToolbarAdapterType selects the list adapter, the
 * title, the highlighted toolbar icon and the empty text. List contents arrive through the generic
 * showListItems and addListItems, whose item type must match the chosen adapter.
 */
package com.zaltafen.pmx_client.mvpviews.readernavigation;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

import java.util.List;

/**
 * The reader's side panel: a toolbar and one list (pages, bookmarks, search, images, special
 * interests or sharing) chosen by ToolbarAdapterType.
 */
public interface ReaderNavigationView extends MvpView {

    void setListAdapter(ToolbarAdapterType adapterType);

    void setTitle(ToolbarAdapterType adapterType);

    void setSelectedToolbarIcon(ToolbarAdapterType adapterType);

    <Item> void showListItems(List<Item> listItems);

    <Item> void addListItems(List<Item> listItems);

    void clearListItems();

    void hideEmptyText();

    void showEmptyText(ToolbarAdapterType adapterType);

    void showProgressView();

    void hideProgressView();

    void showSearchInput();

    void hideSearchInput();

    void showSharingContainer();

    void hideSharingContainer();

    void toastMessageLong(int message);

    /**
     * Delete mode is a flag the view keeps; the presenter reads it here and sets it through
     * setDeleteMode.
     */
    boolean isInDeleteMode();

    void setDeleteMode(boolean deleteMode);

    void addPreviewFooter(String subscribeHeadline);

    void removePreviewFooter();

    void showJumpToPaymentIcon();

    void hideJumpToPaymentIcon();

    void handleSelectPageIndex(int selectedPageIndex);

    void scrollToSelectedPage();

    void refreshVisiblePages(long downloadedPageId);

    int getSelectedPageIndex();

    /**
     * The optional toolbar icons and share buttons can only be hidden, as none of them has a show
     * counterpart.
     */
    void hideSearchIcon();

    void hideBookmarkIcon();

    void hideImageGalleryIcon();

    void hideSharingIcon();

    void hideShareFacebookButton();

    void hideShareEmailButton();

    void hideHelpIcon();
}
