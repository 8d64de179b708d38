/*
 * Models one edition's cover. Gson fills it from HAL JSON, ORMLite stores most fields as a row of
 * the covers table keyed by edition id, and the Parcelable code carries a subset of the fields
 * between Android components. After parsing, initUrlsFromJsonHalLinks should run so that the
 * image, self, edition request and PDF URLs are taken from the _links block and the publish date
 * is formatted. The image URL also names the cover file on disk, which deleteResources and
 * hasResourceOnDisk work on. Download and selection state exist only in memory and in the parcel.
 */
package com.zaltafen.pmx_client.models.profile;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.interfaces.Selectable;
import com.zaltafen.pmx_client.models.hal.links.CoverLinks;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ORMLite class representation of the {@value DB_TABLE_NAME} table.
 */

@DatabaseTable(tableName = Cover.DB_TABLE_NAME)
public class Cover implements HasId<Long>, JsonHalCompatible, HasResource, Parcelable, Selectable {

    public static final String LOG_TAG = Cover.class.getSimpleName();

    /**
     * Table and column names are public so that queries elsewhere can build clauses without
     * repeating the strings.
     */
    public static final String DB_TABLE_NAME = "covers";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_TOKEN = "token";
    public static final String DB_COLUMN_VERSION = "version";
    public static final String DB_COLUMN_PUBLISHED_AT = "published_at";
    public static final String DB_COLUMN_PUBLISHED_AT_AS_STRING = "published_at_as_string";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_FILE_SIZE = "file_size";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_COVER_URL = "cover_url";
    public static final String DB_COLUMN_SELF_URL = "self_url";
    public static final String DB_COLUMN_PDF_URL = "pdf_url";
    public static final String DB_COLUMN_CATEGORY_ID_FROM_JSON = "category_id";
    public static final String DB_COLUMN_IS_NEW_COVER = "is_new_cover";
    public static final String DB_COLUMN_IS_LANDSCAPE_SINGLE_PAGE = "is_landscape_single_page";
    public static final String DB_COLUMN_SHOP_ID = "shop_id";
    public static final String DB_COLUMN_EDITION_REQUEST_URL = "edition_request_url";
    public static final String DB_COLUMN_EDITION_JSON_URL = "edition_json_url";
    public static final String DB_COLUMN_LANGUAGE = "language";
    public static final String DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";
    public static final String DB_COLUMN_IS_PURCHASED = "is_purchased";
    public static final String DB_COLUMN_LAST_OPENED_DATE = "last_opened_date";
    public static final String DB_COLUMN_PROMOTION_ELEMENT_ID = "promotion_element_id";

    /**
     * The JSON id doubles as the primary key, so saving a cover with an existing id replaces that
     * row rather than adding a second one.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID, id = true)
    public long mEditionId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    @SerializedName("token")
    @DatabaseField(columnName = DB_COLUMN_TOKEN)
    public String mToken;

    @SerializedName("version")
    @DatabaseField(columnName = DB_COLUMN_VERSION)
    public String mVersion;

    @SerializedName("published_at")
    @DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT)
    public Date mPublishedAt;

    /**
     * Has no JSON key; trySetPublishedDateAsString derives it from mPublishedAt, so it stays null
     * until initUrlsFromJsonHalLinks has run with links present.
     */
    @DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT_AS_STRING)
    public String mPublishedAtAsString;

    @SerializedName("price")
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    public String mPrice;

    @SerializedName("currency")
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;

    @SerializedName("filesize")
    @DatabaseField(columnName = DB_COLUMN_FILE_SIZE)
    public long mFileSize;

    /**
     * The JSON "preview" text is stored under the description column.
     */
    @SerializedName("preview")
    @DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
    public String mDescription;

    @SerializedName("amazon_sku")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;

    /**
     * Set directly from "cover_url", but initUrlsFromJsonHalLinks overwrites it with the cut or
     * uncut cover link when _links provides one.
     */
    @SerializedName("cover_url")
    @DatabaseField(columnName = DB_COLUMN_COVER_URL)
    public String mImageUrl;

    @SerializedName("self_url")
    @DatabaseField(columnName = DB_COLUMN_SELF_URL)
    public String mSelfUrl;

    /**
     * Has no JSON key of its own; it is filled only from the PDF link in _links, and isPdfSharable
     * reads it.
     */
    @DatabaseField(columnName = DB_COLUMN_PDF_URL)
    public String mPdfUrl;

    @SerializedName("is_purchased")
    @DatabaseField(columnName = DB_COLUMN_IS_PURCHASED)
    public boolean mIsPurchased;

    @DatabaseField(columnName = DB_COLUMN_IS_NEW_COVER)
    public boolean mIsNew;

    @DatabaseField(columnName = DB_COLUMN_LAST_OPENED_DATE)
    public Date mLastOpenedDate;

    @DatabaseField(columnName = DB_COLUMN_EDITION_REQUEST_URL)
    public String mEditionRequestUrl;

    @DatabaseField(columnName = DB_COLUMN_EDITION_JSON_URL)
    public String mEditionJsonUrl;

    @SerializedName("landscape_single_page")
    @DatabaseField(columnName = DB_COLUMN_IS_LANDSCAPE_SINGLE_PAGE)
    public boolean mIsLandscapeSinglePage;

    @SerializedName("single_purchase_required")
    @DatabaseField(columnName = DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED)
    public boolean mIsSinglePurchaseRequired;

    /**
     * Foreign column holding only the shop's id; foreignAutoRefresh makes ORMLite load the full
     * Shop row whenever a cover is read.
     */
    @SerializedName("shop")
    @DatabaseField(columnName = DB_COLUMN_SHOP_ID, foreign = true, foreignAutoRefresh = true)
    private Shop mShop;

    @SerializedName("category_id")
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID_FROM_JSON)
    public long mCategoryIdFromJson;

    /**
     * Not persisted; it only lives on a freshly parsed object, and getCategoryIdsFromJson appends
     * 0L to it.
     */
    @SerializedName("category_ids")
    private List<Long> mCategoryIdsFromJson;

    /**
     * Parsed HAL links, not stored in the table; once initUrlsFromJsonHalLinks has copied the URLs
     * into columns, this field is no longer read.
     */
    @SerializedName("_links")
    private CoverLinks mLinks;

    @SerializedName("search_results")
    private List<SearchResult> mSearchResults;

    /**
     * Has no JSON key, so it is set only through setPromotionElement or by ORMLite loading the
     * referenced row.
     */
    @DatabaseField(columnName = DB_COLUMN_PROMOTION_ELEMENT_ID, foreign = true, foreignAutoRefresh = true)
    public PromotionElement mPromotionElement;

    @SerializedName("language")
    @DatabaseField(columnName = DB_COLUMN_LANGUAGE)
    public String mLanguage;

    /**
     * UI state that is neither in JSON nor in the database; only the parcel carries it across.
     */
    private boolean mIsSelected;

    /**
     * Cached result of the last updateDownloadStatus call; it stays false until that method runs.
     */
    private boolean mIsDownloaded;

    public Cover() {}

    /**
     * Without _links nothing changes, and the published date string stays unset too. Each step
     * catches its own failure, so a missing cover link does not stop the self, edition or PDF URLs
     * from being set.
     */
    @Override
    public void initUrlsFromJsonHalLinks() {
        if (mLinks != null) {
            trySetImageUrl();
            trySetSelfUrl();
            trySetEditionRequestUrl();
            trySetPdfUrl();
            trySetPublishedDateAsString();
        }
    }

    /**
     * The preference chooses which link is used, so the same JSON can give different image URLs
     * and image file names. On a missing link, the value taken from "cover_url" is kept.
     */
    private void trySetImageUrl() {
        try {
            mImageUrl = PreferencesHelper.shouldUseUncutCovers() ? mLinks.getCoverUncutUrl() : mLinks.getCoverUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetImageUrl ::", e);
        }
    }

    private void trySetSelfUrl() {
        try {
            mSelfUrl = mLinks.getSelfUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetSelfUrl ::", e);
        }
    }

    private void trySetEditionRequestUrl() {
        try {
            mEditionRequestUrl = mLinks.getEditionRequestUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetEditionRequestUrl ::", e);
        }
    }

    private void trySetPdfUrl() {
        try {
            mPdfUrl = mLinks.getPdfUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetPdfUrl ::", e);
        }
    }

    /**
     * A failed format is only logged, and the column keeps whatever value it held before.
     */
    private void trySetPublishedDateAsString() {
        try {
            mPublishedAtAsString = Utils.formatDate(mPublishedAt);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: trySetPublishedDateAsString ::", e);
        }
    }

    @Override
    public Long getId() {
        return mEditionId;
    }

    @Override
    public void deleteResources() throws FileNameExtractionException {
        getImageFile().delete();
    }

    public String getImagePath() throws FileNameExtractionException {
        return FileHelper.getPathToCover(mImageUrl);
    }

    /**
     * The file name is extracted from mImageUrl, so changing that URL (for example by switching
     * the uncut preference) points this at a different file.
     */
    private File getImageFile() throws FileNameExtractionException {
        String imageName = Utils.extractFileName(mImageUrl);
        return PMXApplication.getInstance().getFileStreamPath(imageName);
    }

    /**
     * Any exception, including a failure to extract the file name from a null or odd URL, is
     * logged and reported as false.
     */
    @Override
    public boolean hasResourceOnDisk() {
        try {
            return FileHelper.isExisting(getImageFile().getPath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
            return false;
        }
    }

    /**
     * Must be called before isDownloaded is trusted, because the check against the edition's pages
     * or widgets on disk happens only here.
     */
    public void updateDownloadStatus() {
        this.mIsDownloaded = FileHelper.hasPagesOrWidgetsDownloaded(mEditionId);
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    /**
     * Copies only the other cover's element reference; a null argument throws
     * NullPointerException.
     */
    public void setPromotionElement(Cover promotion) {
        mPromotionElement = promotion.mPromotionElement;
    }

    public void setPromotionElement(PromotionElement promotionElement) {
        this.mPromotionElement = promotionElement;
    }

    public boolean isPromoted() {
        return mPromotionElement != null;
    }

    /**
     * When absent, a new empty list is returned each time, so items added to it are not kept on
     * the cover.
     */
    public List<SearchResult> getSearchResults() {
        return mSearchResults == null ? new ArrayList<SearchResult>() : mSearchResults;
    }

    /**
     * The ids from the JSON and 0L, which the first call appends to the stored list once.
     */
    public List<Long> getCategoryIdsFromJson() {
        // The list is changed in place, so the 0L stays for later callers. For JSON [3, 7] the
        // result is [3, 7, 0], and a JSON list that already holds 0 is returned unchanged.
        if (mCategoryIdsFromJson == null) {
            mCategoryIdsFromJson = new ArrayList<Long>();
        }
        if (!mCategoryIdsFromJson.contains(0L)) {
            mCategoryIdsFromJson.add(0L);
        }
        return mCategoryIdsFromJson;
    }

    /**
     * A missing shop is reported by exception instead of null, so callers have to handle
     * DataNotInJsonException.
     */
    public Shop getShop() throws DataNotInJsonException {
        if (mShop == null) {
            throw new DataNotInJsonException("shop");
        }
        return mShop;
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.mIsSelected = selected;
    }

    /**
     * True for any non-empty URL; null and "" both count as not sharable.
     */
    public boolean isPdfSharable() {
        return !TextUtils.isEmpty(mPdfUrl);
    }

    /**
     * Defines the Creator object for this Parcelable. The Android parcel mechanism uses this
     * object to unmarshal a Parcel into a Cover instance.
     */
    public static final Parcelable.Creator<Cover> CREATOR = new Parcelable.Creator<Cover>() {

        @Override
        public Cover createFromParcel(final Parcel source) {
            return new Cover(source);
        }

        @Override
        public Cover[] newArray(final int size) {
            return new Cover[size];
        }
    };

    /**
     * The write order must match the Parcel constructor field for field, because a Parcel has no
     * keys; moving one line here without the matching read shifts every later value.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mEditionId);
        dest.writeString(mTitle);
        dest.writeString(mToken);
        dest.writeString(mVersion);
        // Requires mPublishedAt to be non-null, since getTime is called on it directly.
        dest.writeLong(mPublishedAt.getTime());
        dest.writeString(mPrice);
        dest.writeString(mCurrency);
        dest.writeLong(mFileSize);
        dest.writeString(mDescription);
        dest.writeString(mAmazonProductId);
        dest.writeString(mGoogleProductId);
        dest.writeString(mImageUrl);
        dest.writeString(mSelfUrl);
        dest.writeString(mPdfUrl);
        // Booleans are written as ints 1 or 0, and the constructor treats only 1 as true.
        dest.writeInt(mIsPurchased ? 1 : 0);
        dest.writeInt(mIsNew ? 1 : 0);
        dest.writeString(mEditionRequestUrl);
        dest.writeString(mEditionJsonUrl);
        dest.writeInt(mIsSinglePurchaseRequired ? 1 : 0);
        dest.writeInt(mIsDownloaded ? 1 : 0);
        // The published date string, landscape flag, shop, category ids, links, promotion element
        // and last opened date are not written, so after unparceling they hold their defaults
        // (null, false or 0).
        dest.writeTypedList(mSearchResults);
        dest.writeString(mLanguage);
        dest.writeInt(mIsSelected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * A private constructor that unmarshals a Parcel object into a Cover instance. This
     * private constructor can only be accessed via the CREATOR object of this Parcelable class.
     *
     * @param source The Parcel object that is being used to construct a Cover.
     */
    private Cover(final Parcel source) {
        mEditionId = source.readLong();
        mTitle = source.readString();
        mToken = source.readString();
        mVersion = source.readString();
        mPublishedAt = new Date(source.readLong());
        mPrice = source.readString();
        mCurrency = source.readString();
        mFileSize = source.readLong();
        mDescription = source.readString();
        mAmazonProductId = source.readString();
        mGoogleProductId = source.readString();
        mImageUrl = source.readString();
        mSelfUrl = source.readString();
        mPdfUrl = source.readString();
        mIsPurchased = source.readInt() == 1;
        mIsNew = source.readInt() == 1;
        mEditionRequestUrl = source.readString();
        mEditionJsonUrl = source.readString();
        mIsSinglePurchaseRequired = source.readInt() == 1;
        mIsDownloaded = source.readInt() == 1;
        // Starts as an empty list that readTypedList fills, so mSearchResults is non-null after
        // unparceling even when null was written.
        mSearchResults = new ArrayList<SearchResult>();
        source.readTypedList(mSearchResults, SearchResult.CREATOR);
        mLanguage = source.readString();
        mIsSelected = source.readInt() == 1;
    }
}
