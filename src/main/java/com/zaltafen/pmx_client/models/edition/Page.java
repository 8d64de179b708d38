/*
 * Models one edition page: a row in the pages table, a Gson object from JSON, and a Parcelable.
 * shouldUsePdf combines the page's PDF flag with the user preference, and that one decision drives
 * the download URL, the page file path and the on-disk check, so changing the preference switches
 * all three to the other format together. Widgets arrive only through JSON, setWidgets or a
 * parcel. The owning edition id comes from a constructor or setEditionId.
 */
package com.zaltafen.pmx_client.models.edition;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = Page.DB_TABLE_NAME)
public class Page extends DownloadableFile implements HasResource, Parcelable {
    public static final String DB_TABLE_NAME = "pages";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_INDEX = "index";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_JPG_URL = "image_url";
    public static final String DB_COLUMN_PDF_URL = "pdf_url";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_IS_PDF_SUPPORTED = "is_pdf_supported";
    // ----------------------------------------- LOG
    public static final String LOG_TAG = Page.class.getSimpleName();
    // ----------------------------------------- VARIABLES
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;
    /**
     * Edition compares this value to pick the current page and returns it from getPageIndex; it is
     * kept apart from mPosition.
     */
    @DatabaseField(columnName = DB_COLUMN_INDEX)
    public int mIndex;
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    @SerializedName("position")
    public int mPosition;
    @DatabaseField(columnName = DB_COLUMN_JPG_URL)
    @SerializedName("image")
    public String mJpgUrl;
    @DatabaseField(columnName = DB_COLUMN_PDF_URL)
    @SerializedName("pdf")
    public String mPdfUrl;
    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    @SerializedName("width")
    public int mWidth;
    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    @SerializedName("height")
    public int mHeight;
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    private long mEditionId;
    /**
     * Set per page through setIsPdfSupported or a parcel, and read by shouldUsePdf.
     */
    @DatabaseField(columnName = DB_COLUMN_IS_PDF_SUPPORTED)
    private boolean mIsPdfSupported;
    /**
     * Not a DatabaseField, so a Page read from the pages table has an empty widget list.
     */
    @SerializedName("widgets")
    private List<Widget> mWidgets = new ArrayList<>();

    public Page() {
    }

    public Page(long id) {
        this();
        mId = id;
    }

    public Page(long id, long editionId) {
        this();
        mId = id;
        mEditionId = editionId;
    }

    /**
     * Copies every persisted field; the widget list of the copy starts empty.
     */
    public Page createCopyWithoutWidgets() {
        Page page = new Page(mId, mEditionId);
        page.mIndex = mIndex;
        page.mPosition = mPosition;
        page.mJpgUrl = mJpgUrl;
        page.mPdfUrl = mPdfUrl;
        page.mWidth = mWidth;
        page.mHeight = mHeight;
        page.mIsPdfSupported = mIsPdfSupported;

        return page;
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public long getEditionId() {
        return mEditionId;
    }

    @Override
    public void deleteResources() {
        // Deletes the PDF, the JPG and the thumbnail whatever the current preference is, so files
        // of either format are removed.
        FileHelper.deleteFile(getPdfFilePath());
        FileHelper.deleteFile(getJPGPath());
        FileHelper.deleteFile(getThumbnailPath());
    }

    public void setEditionId(long editionId) {
        mEditionId = editionId;
    }

    @Override
    public String getDownloadUrl() {
        // With PDF supported and enabled the PDF URL is used; if either is false, the JPG URL is
        // used.
        return shouldUsePdf() ? mPdfUrl : mJpgUrl;
    }

    public boolean shouldUsePdf() {
        return mIsPdfSupported && PreferencesHelper.isPdfEnabled();
    }

    public String getPageFilePath() {
        return shouldUsePdf() ? getPdfFilePath() : getJPGPath();
    }

    private String getPdfFilePath() {
        return FileHelper.getPathToPagePdfFile(this);
    }

    private String getJPGPath() {
        return FileHelper.getPathToPageJPG(this);
    }

    public String getThumbnailPath() {
        return FileHelper.getPathToPageThumbnail(this);
    }

    public List<Widget> getWidgets() {
        return mWidgets;
    }

    public void setWidgets(List<Widget> widgets) {
        mWidgets = widgets;
    }

    @Override
    public boolean hasResourceOnDisk() {
        // Uses the same choice as getPageFilePath, so after the preference changes this looks for
        // the other format and may report the page as missing.
        return FileHelper.isExisting(shouldUsePdf() ? getPdfFilePath() : getJPGPath());
    }

    public boolean hasThumbnailOnDisk() {
        return FileHelper.isExisting(getThumbnailPath());
    }

    public void setIsPdfSupported(boolean isPdfSupported) {
        mIsPdfSupported = isPdfSupported;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the reads in Page(Parcel); the boolean is written as a 1 or 0
        // int.
        dest.writeLong(mId);
        dest.writeInt(mIndex);
        dest.writeInt(mPosition);
        dest.writeString(mJpgUrl);
        dest.writeString(mPdfUrl);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeLong(mEditionId);
        dest.writeInt(mIsPdfSupported ? 1 : 0);
        dest.writeTypedList(mWidgets);
    }

    private Page(Parcel in) {
        // Initialises mWidgets so readTypedList has a list to fill with Widget.CREATOR.
        this();

        mId = in.readLong();
        mIndex = in.readInt();
        mPosition = in.readInt();
        mJpgUrl = in.readString();
        mPdfUrl = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mEditionId = in.readLong();
        mIsPdfSupported = in.readInt() == 1;
        in.readTypedList(mWidgets, Widget.CREATOR);
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
