/*
 * Holds the publication profile parsed from the server's HAL JSON. Only id, title and earliest
 * publish date are mapped to the profile table; feature flags, CDN address, icon mode and topic
 * settings exist only on the parsed object. Embedded lists come from _embedded and endpoint URLs
 * from _links. Most getters throw DataNotInJsonException or LinkNotInJsonException when the whole
 * block is absent rather than return null, while the category and promoted-cover getters return an
 * empty list. Those two also run initUrlsFromJsonHalLinks on each element first, so the URLs are
 * ready when returned.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.ProfileEmbedded;
import com.zaltafen.pmx_client.models.hal.links.ProfileLinks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ORMLite class representation of the {@value DB_TABLE_NAME} table.
 */

@DatabaseTable(tableName = Profile.DB_TABLE_NAME)
public class Profile {

    public static final String DB_TABLE_NAME = "profile";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_EARLIEST_PUBLISH_DATE = "earliest_publish_date";

    public static final String WIDGET_ICON_SHOW_MODE_ALL = "all";

    /**
     * The profile id is the primary key, so saving a newly parsed profile with the same id
     * replaces the stored row.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    /**
     * This field and the boolean flags below have no DatabaseField, so they are lost unless the
     * parsed object is kept or cached elsewhere.
     */
    @SerializedName("cdn")
    public String mCdnUrl;

    /**
     * Holds the raw "hotzones_icon" string, which can be compared with WIDGET_ICON_SHOW_MODE_ALL.
     */
    @SerializedName("hotzones_icon")
    public String mWidgetIconShowMode;

    @SerializedName("use_category_subscriptions")
    public boolean mUseCategorizedSubscriptions;

    @SerializedName("keep_downloads")
    public boolean mKeepUnpublishedDownloads;

    @SerializedName("earliest_published_at")
    @DatabaseField(columnName = DB_COLUMN_EARLIEST_PUBLISH_DATE)
    public Date mEarliestPublishDate;

    @SerializedName("pdf_enabled")
    public boolean mIsPdfEnabled;

    @SerializedName("pdf_share_via_email_enabled")
    public boolean mIsPdfShareViaEmailEnabled;

    @SerializedName("online_search_enabled")
    public boolean mIsOnlineSearchEnabled;

    @SerializedName("tts_text_widget_enabled")
    public boolean mIsTTSTextWidgetEnabled;

    @SerializedName("use_uncut_covers")
    public boolean mUseUncutCovers;

    @SerializedName("topics_setting")
    private TopicSettings mTopicSettings;

    @SerializedName("_embedded")
    private ProfileEmbedded mEmbedded;

    @SerializedName("_links")
    private ProfileLinks mLinks;

    /**
     * Without _embedded, a new empty list is returned; otherwise each category's URLs are set up
     * on every call and the embedded list itself is returned.
     */
    public List<Category> getCategoriesFromJson() {
        if(mEmbedded == null) {
            return new ArrayList<Category>();
        }
        initUrlsFromJsonHalLinksOfCategories();
        return mEmbedded.mCategories;
    }

    private void initUrlsFromJsonHalLinksOfCategories() {
        for (Category category : mEmbedded.mCategories) {
            category.initUrlsFromJsonHalLinks();
        }
    }

    /**
     * Only a missing _embedded block throws here; if the block exists, the embedded list is
     * returned as is, even when it is null.
     */
    public List<SubscriptionType> getSubscriptionTypesFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) {
            throw new DataNotInJsonException("subscription_types");
        }
        return mEmbedded.mSubscriptionTypes;
    }

    public List<SpecialInterest> getSpecialInterestsFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) {
            throw new DataNotInJsonException("special_interests");
        }
        return mEmbedded.mSpecialInterests;
    }

    public List<ExternalLink> getExternalLinksFromJson() throws DataNotInJsonException {
        if (mEmbedded == null) {
            throw new DataNotInJsonException("external_links");
        }
        return mEmbedded.mExternalLinks;
    }

    /**
     * The check covers only a missing _links block; the individual link getters below decide what
     * happens when one named link is absent.
     */
    public String getIconUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("icon");
        }
        return mLinks.getIconUrl();
    }

    public String getCoversUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("covers");
        }
        return mLinks.getCoversUrl();
    }

    public String getArticlesUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("articles");
        }
        return mLinks.getArticlesUrl();
    }

    public String getSectionsUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("sections");
        }
        return mLinks.getSectionsUrl();
    }

    public String getVouchersUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("vouchers");
        }
        return mLinks.getVouchersUrl();
    }

    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("push_tokens");
        }
        return mLinks.getGCMRegisterIdUrl();
    }

    public String getSearchUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("search");
        }
        return mLinks.getSearchUrl();
    }

    public String getPromotionUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("promotion");
        }
        return mLinks.getPromotionUrl();
    }

    public String getPlacesUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("places");
        }
        return mLinks.getPlacesUrl();
    }

    public String getPlacesCheckUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("places_check");
        }
        return mLinks.getPlacesCheckUrl();
    }

    /**
     * Any exception, including a null mEmbedded or a missing promotion block, gives a fresh empty
     * list, so callers cannot tell "no promotions" from bad data.
     */
    public List<Cover> getPromotedCovers() {
        try {
            return getInitializedPromotedCovers();
        } catch (Exception e) {
            return new ArrayList<Cover>();
        }
    }

    /**
     * Gets the promoted covers from the embedded block and sets up their URLs before handing them
     * back.
     */
    private List<Cover> getInitializedPromotedCovers() throws DataNotInJsonException {
        List<Cover> promotedCovers = mEmbedded.getPromotedCovers();
        initUrlsFromJsonHalLinksOfCovers(promotedCovers);
        return promotedCovers;
    }

    private void initUrlsFromJsonHalLinksOfCovers(List<Cover> covers) throws LinkNotInJsonException {
        for (Cover cover : covers) {
            cover.initUrlsFromJsonHalLinks();
        }
    }

    /**
     * Throws rather than return null so that a missing "topics_setting" block shows up at the call
     * site.
     */
    public TopicSettings getTopicSettings() throws DataNotInJsonException {
        if (mTopicSettings == null) {
            throw new DataNotInJsonException("topic settings");
        }
        return mTopicSettings;
    }
}
