package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * A bookmark placed on a page of an edition. The page number is stored as well, so it stays
 * available when the page itself is missing.
 */
@DatabaseTable(tableName = Bookmark.DB_TABLE_NAME)
public class Bookmark {

    public static final String DB_TABLE_NAME = "bookmarks";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";
    public static final String DB_COLUMN_PAGE_NUMBER = "page_number";

    @DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
    public long mId;

    /**
     * foreignAutoRefresh loads the edition whenever a bookmark is read, so the getters below can
     * use its fields; it stays null when the row has no edition.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true, foreignAutoRefresh = true)
    private Edition mEdition;

    @DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    private Page mPage;

    /**
     * Copied from the page when the bookmark is created, so the number is still known if the page
     * row is gone and mPage comes back null.
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_NUMBER)
    private int mPageNumber;

    /**
     * necessary for ormlite
     */
    public Bookmark() {
    }

    /**
     * The page must not be null here, because its position is read at once.
     */
    public Bookmark(Edition edition, Page page) {
        mEdition = edition;
        mPage = page;
        mPageNumber = page.mPosition;
    }

    /**
     * @return the id of the edition the bookmark is placed on
     * @throws EditionNotFoundException in case the bookmark has no edition
     */
    public long getEditionId()  throws EditionNotFoundException {
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }
        return mEdition.mId;
    }

    /**
     * @return the name of the edition the bookmark is placed on
     * @throws EditionNotFoundException in case the bookmark has no edition
     */
    public String getCoverTitle() throws EditionNotFoundException {
        if (mEdition == null) {
            throw new EditionNotFoundException();
        }
        return mEdition.mName;
    }

    /**
     * @return the id of the page the bookmark is placed on; if the page is not loaded,
     * it is looked up in the database
     * @throws PageNotFoundException
     */
    public long getPageId() throws PageNotFoundException, BookmarkNotFoundException {
        // Without a loaded page the id is asked from the database by this bookmark's own id, so
        // the bookmark must have been saved first.
        if (mPage == null) {
            // page not loaded, look its id up by the bookmark id
            return DatabaseHelper.getPageIdOfBookmark(this.mId);
        }
        return mPage.mId;
    }

    /**
     * @return the number of the page the bookmark is placed on
     */
    public int getPageNumber() {
        // Prefers the live page position and uses the stored copy only when the page is missing;
        // the two can differ if the page moved.
        if (mPage == null) {
            return mPageNumber;
        }

        return mPage.mPosition;
    }

    /**
     * @return the index of the page the bookmark is placed on
     * @throws PageNotFoundException
     */
    public int getPageIndex() throws PageNotFoundException {
        // Unlike the page number, the index has no stored fallback, so a missing page is an error
        // here.
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage.mIndex;
    }

    /**
     * @return the id of this bookmark (NOT the id of the page the bookmark is placed on)
     */
    public long getInternalId() {
        return mId;
    }

    /**
     * @return  the path to the thumbnail resource of the page the bookmark is placed on
     * @throws PageNotFoundException
     */
    public String getPageThumbnailPath() throws PageNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage.getThumbnailPath();
    }

    /**
     * @return the path to the image of this bookmark on the file system
     * @throws PageNotFoundException
     */
    public String getBookmarkImagePath() throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        // The image path is derived from this bookmark, so any of its lookup exceptions can pass
        // up from here.
        return FileHelper.getPathToBookmarkImage(this);
    }

    /**
     * Only the image file is deleted; the database row has to be removed separately.
     */
    public void deleteResource() throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        FileHelper.deleteFile(getBookmarkImagePath());
    }
}
