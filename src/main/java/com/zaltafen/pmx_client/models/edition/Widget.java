/*
 * Describes one widget of an edition, a rectangle (x, y, width, height) with a type string, a
 * content string and optional controls and data. It is read from JSON through Gson, stored in an
 * ORMLite table and can be passed between Android components as a Parcelable. Almost every
 * decision method first turns the raw type string into a WidgetType through getType(), then checks
 * that enum: which files it has, whether it opens outside the app, which file suffix it uses and
 * its priority. The file location comes from FileHelper.getPathToWidget(this), and the checks for
 * deleting and for presence on disk both build on that path. The data holder accessors throw
 * DataNotInJsonException when the JSON carried no "data" object.
 */
package com.zaltafen.pmx_client.models.edition;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Widget.DB_TABLE_NAME)
public class Widget extends DownloadableFile implements HasResource, Parcelable {

    private static final String LOG_TAG = Widget.class.getSimpleName();

    /**
     * Column names referenced by the ORMLite annotations below; changing one renames the stored
     * column, so rows written under the old name will no longer map onto this field.
     */
    public static final String DB_TABLE_NAME = "widgets";
    public static final String DB_COLUMN_DATA_HOLDER_ID = "data_holder_id";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_WIDGET_CONTROLS_ID = "widget_controls_id";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_CONTENT = "content";
    public static final String DB_COLUMN_TYPE = "type";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";

    /**
     * Type strings as they appear in the JSON "type" field and in control icons; getType() here
     * and WidgetControl.getWidgetIconId() compare against them with case-sensitive equals, so
     * "Image" would not match "image".
     */
    public static final String KEY_IMAGE = "image";
    public static final String KEY_CLIPPING = "image_clipping";
    public static final String KEY_AUDIO = "audio";
    public static final String KEY_VIDEO = "video";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_MAPS = "maps";
    public static final String KEY_GALLERY = "gallery";
    public static final String KEY_TEXT = "text";
    public static final String KEY_CLASSIC = "classic";
    public static final String KEY_GAME = "game";
    public static final String KEY_PAGE = "page";
    public static final String KEY_URL = "url";
    public static final String KEY_URL_INTERN = "url_intern";
    public static final String KEY_URL_EXTERN = "url_extern";
    public static final String KEY_YOUTUBE = "youtube";
    public static final String KEY_FACEBOOK = "facebook";
    public static final String KEY_TWITTER = "twitter";
    public static final String KEY_DEEP_LINK = "deeplink";

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    /**
     * Has no SerializedName, so Gson never fills it; the owning edition must be assigned through
     * setEditionId() before the widget is stored.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    private long mEditionId;

    @DatabaseField(columnName = DB_COLUMN_X)
    @SerializedName("x")
    public int mX;

    @DatabaseField(columnName = DB_COLUMN_Y)
    @SerializedName("y")
    public int mY;

    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    @SerializedName("width")
    public int mWidth;

    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    @SerializedName("height")
    public int mHeight;

    @DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
    @SerializedName("description")
    public String mDescription;

    @DatabaseField(columnName = DB_COLUMN_CONTENT)
    @SerializedName("content")
    public String mContent;

    @DatabaseField(columnName = DB_COLUMN_TYPE)
    @SerializedName("type")
    private String mType;

    /**
     * Gson fills this from the "controls" array, while ORMLite loads it as a foreign collection;
     * either way it may be null, which getWidgetControls() turns into an empty list.
     */
    @ForeignCollectionField(columnName = DB_COLUMN_WIDGET_CONTROLS_ID)
    @SerializedName("controls")
    private Collection<WidgetControl> mControls;

    /**
     * Comes from the JSON "data" object and is stored as a foreign row; foreignAutoRefresh makes
     * ORMLite load the full holder when the widget is read, not just its id.
     */
    @DatabaseField(columnName = DB_COLUMN_DATA_HOLDER_ID, foreign = true, foreignAutoRefresh = true)
    @SerializedName("data")
    private WidgetDataHolder mDataHolder;

    /**
     * Like mEditionId, this is not part of the JSON and has to be set through setPageId();
     * WidgetControl.getPageId() reads it through the owning widget.
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_ID)
    private long mPageId;

    public Widget() {
    }

    @Override
    public Long getId() {
        return mId;
    }

    public void setEditionId(long editionId) {
        mEditionId = editionId;
    }

    @Override
    public long getEditionId() {
        return mEditionId;
    }

    public List<WidgetControl> getWidgetControls() {
        // Returns a fresh ArrayList in both branches, so callers may modify the list without
        // touching mControls.
        if (Utils.isCollectionEmpty(mControls)) {
            return new ArrayList<WidgetControl>();
        }
        return new ArrayList<WidgetControl>(mControls);
    }

    public void setPageId(long pageId) {
        mPageId = pageId;
    }

    public long getPageId() {
        return mPageId;
    }

    @Override
    public void deleteResources() throws PageNotFoundException {
        // The path is computed the same way as in getFilePath(), so a PageNotFoundException from
        // FileHelper propagates before anything is deleted.
        FileHelper.deleteFile(getFilePath());
    }

    @Override
    public String getDownloadUrl() {
        // The content string doubles as the download URL for file widgets.
        return mContent;
    }

    public void setType(String type) {
        mType = type;
    }

    public boolean isExternalBrowserWidget() {
        WidgetType t = getType();
        // True when the content's file extension demands an external app or when the type is one
        // of the social or external link types; for example an IMAGE widget whose content ends in
        // ".pdf" also counts as external.
        return shouldOpenExternally() || t.equals(WidgetType.URL_EXTERN)
                || t.equals(WidgetType.YOUTUBE) || t.equals(WidgetType.FACEBOOK)
                || t.equals(WidgetType.TWITTER);
    }

    private boolean shouldOpenExternally() {
        if (mContent == null) {
            return false;
        }
        // Extensions are matched case-sensitively at the end of the content, so "clip.3gp" goes
        // external but "clip.3GP" does not.
        boolean shouldExternal = mContent.endsWith(".avi");
        shouldExternal = shouldExternal || mContent.endsWith(".pdf");
        shouldExternal = shouldExternal || mContent.endsWith(".ogv");
        shouldExternal = shouldExternal || mContent.endsWith(".3gp");

        // If system version is older than KitKat, we have to open some videos/audios with an external
        // player.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Example: content "song.mp3" returns false on KitKat or newer, but true on older
            // releases because of this block.
            shouldExternal = shouldExternal || mContent.endsWith(".mp3");
            shouldExternal = shouldExternal || mContent.endsWith(".wav");
            shouldExternal = shouldExternal || mContent.endsWith(".webm");
            shouldExternal = shouldExternal || mContent.endsWith(".mp4");
        }
        return shouldExternal;
    }

    public WidgetType getType() {
        // Each branch is an exact, case-sensitive match against one KEY_ constant; any other
        // string, such as "url" or "game", falls through to UNKNOWN.
        if (mType.equals(KEY_IMAGE)) {
            return WidgetType.IMAGE;
        }
        if (mType.equals(KEY_CLIPPING)) {
            return WidgetType.IMAGE_CLIPPING;
        }
        if (mType.equals(KEY_AUDIO)) {
            return WidgetType.AUDIO;
        }
        if (mType.equals(KEY_VIDEO)) {
            return WidgetType.VIDEO;
        }
        if (mType.equals(KEY_EMAIL)) {
            return WidgetType.EMAIL;
        }
        if (mType.equals(KEY_MAPS)) {
            return WidgetType.MAPS;
        }
        if (mType.equals(KEY_GALLERY)) {
            return WidgetType.GALLERY;
        }
        if (mType.equals(KEY_FACEBOOK)) {
            return WidgetType.FACEBOOK;
        }
        if (mType.equals(KEY_TWITTER)) {
            return WidgetType.TWITTER;
        }
        if (mType.equals(KEY_TEXT)) {
            return WidgetType.TEXT;
        }
        if (mType.equals(KEY_CLASSIC)) {
            return WidgetType.CLASSIC;
        }
        if (mType.equals(KEY_PAGE)) {
            return WidgetType.PAGE;
        }
        if (mType.equals(KEY_URL_INTERN)) {
            return WidgetType.URL_INTERN;
        }
        if (mType.equals(KEY_URL_EXTERN)) {
            return WidgetType.URL_EXTERN;
        }
        if (mType.equals(KEY_YOUTUBE)) {
            return WidgetType.YOUTUBE;
        }
        if (mType.equals(KEY_DEEP_LINK)) {
            return WidgetType.DEEP_LINK;
        }
        return WidgetType.UNKNOWN;
    }

    public String getTypeAsString() {
        return mType;
    }

    public String getFilePath() throws PageNotFoundException {
        // FileHelper derives the path from this widget and can throw PageNotFoundException;
        // getLocalFilePath() and hasResourceOnDisk() both go through here.
        return FileHelper.getPathToWidget(this);
    }

    public String getLocalFilePath() throws PageNotFoundException {
        return FileHelper.getLocalFilePath(getFilePath());
    }

    public String getFileSuffix() {
        // Only the four file types get a real extension; every other type yields the platform path
        // separator instead.
        switch (getType()) {
            case IMAGE:
            case IMAGE_CLIPPING:
                return ".jpg";
            case AUDIO:
                return ".mp3";
            case VIDEO:
                return ".mp4";
            default:
                return File.separator;
        }
    }

    public void setWidgetControls(List<WidgetControl> controls) {
        mControls = controls;
    }

    public boolean isFileWidget() {
        WidgetType t = getType();
        // These are exactly the types for which getFileSuffix() returns an extension.
        return t.equals(WidgetType.AUDIO) || t.equals(WidgetType.VIDEO)
                || t.equals(WidgetType.IMAGE) || t.equals(WidgetType.IMAGE_CLIPPING);
    }

    public boolean isDownloadableWidget() {
        WidgetType t = getType();
        // A wider set than isFileWidget(): CLASSIC, GALLERY and MAPS also count as downloadable
        // even though they get no file extension.
        return t.equals(WidgetType.AUDIO) || t.equals(WidgetType.CLASSIC)
                || t.equals(WidgetType.IMAGE) || t.equals(WidgetType.GALLERY)
                || t.equals(WidgetType.VIDEO) || t.equals(WidgetType.MAPS) || t.equals(WidgetType.HTML);
    }

    public void setContent(String content) {
        mContent = content;
    }

    @Override
    public boolean hasResourceOnDisk() {
        try {
            // Any exception, including PageNotFoundException from building the path, is logged and
            // reported as "not on disk".
            return FileHelper.isExisting(getFilePath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
            return false;
        }
    }

    /**
     * Null controls are read as an empty list through getWidgetControls(), so the answer is false.
     */
    public boolean hasMapsIcon() {
        for (WidgetControl c : getWidgetControls()) {
            // TextUtils.equals handles a null icon, so a control without an icon simply does not
            // match.
            if (TextUtils.equals(c.mIcon, KEY_MAPS)) {
                return true;
            }
        }
        return false;
    }

    public WidgetDataHolder getDataHolder() throws DataNotInJsonException {
        // A missing "data" object becomes a checked exception here instead of a null result;
        // getSharedData() and getSpecificData() apply the same guard before delegating to the
        // holder.
        if (mDataHolder == null) {
            throw new DataNotInJsonException("data");
        }
        return mDataHolder;
    }

    public SharedWidgetData getSharedData() throws DataNotInJsonException {
        if (mDataHolder == null) {
            throw new DataNotInJsonException("data");
        }
        return mDataHolder.getSharedData();
    }

    public SpecificWidgetData getSpecificData() throws DataNotInJsonException {
        if (mDataHolder == null) {
            throw new DataNotInJsonException("data");
        }
        return mDataHolder.getSpecificData();
    }

    public int getTypePriority() {
        WidgetType type = getType();
        // Link-like widgets (PAGE, URL_INTERN, URL_EXTERN) rank 1 and every other type ranks 0;
        // for example a "page" widget outranks an "image" widget.
        if (type == WidgetType.PAGE || type == WidgetType.URL_INTERN || type == WidgetType.URL_EXTERN) {
            return 1;
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in Widget(Parcel) exactly; controls and the data
        // holder are not written, so a copy rebuilt from a parcel has both as null.
        dest.writeLong(mId);
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeString(mDescription);
        dest.writeString(mContent);
        dest.writeString(mType);
        dest.writeLong(mEditionId);
        dest.writeLong(mPageId);
    }

    private Widget(Parcel in) {
        // Reads back in the same order writeToParcel() wrote; swapping any two reads would
        // silently shift every later value.
        mId = in.readLong();
        mX = in.readInt();
        mY = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mDescription = in.readString();
        mContent = in.readString();
        mType = in.readString();
        mEditionId = in.readLong();
        mPageId = in.readLong();
    }

    /**
     * Android requires this static field to rebuild Widget instances, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<Widget> CREATOR = new Creator<Widget>() {
        @Override
        public Widget createFromParcel(Parcel source) {
            return new Widget(source);
        }

        @Override
        public Widget[] newArray(int size) {
            return new Widget[size];
        }
    };
}
