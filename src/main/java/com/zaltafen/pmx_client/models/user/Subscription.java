/*
 * Represents one subscription record. Gson parses it from API JSON, and ORMLite stores it in the
 * "subscription" table. The self and cancellation URLs do not arrive as plain fields; they come
 * from the HAL "_links" object, and initUrlsFromJsonHalLinks copies them into their columns.
 * mLinks has no DatabaseField, so it is not stored, and a subscription loaded from the database
 * cannot rebuild its URLs from links.
 */
package com.zaltafen.pmx_client.models.user;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.models.hal.links.SubscriptionLinks;

import java.util.Date;

@DatabaseTable(tableName = Subscription.DB_TABLE_NAME)
public class Subscription implements HasId<Long> {
    public static final String LOG_TAG = Subscription.class.getSimpleName();

    public static final int STORE_TYPE_GOOGLE = 0;
    public static final int STORE_TYPE_AMAZON = 1;
    public static final int STORE_TYPE_OTHER = 2;

    public static final String DB_TABLE_NAME = "subscription";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_SELF_URL = "self_url";
    public static final String DB_COLUMN_CANCELLATION_URL = "cancellation_url";
    public static final String DB_COLUMN_STORE_TYPE = "store_type";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";
    public static final String DB_COLUMN_IS_CANCELLED = "is_cancelled";
    public static final String DB_COLUMN_FROM = "from";
    public static final String DB_COLUMN_TO = "to";

    /**
     * id = true makes the server's id the primary key, so rows are keyed by it rather than by a
     * generated id.
     */
    @SerializedName("id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    @DatabaseField(columnName = DB_COLUMN_SELF_URL)
    public String mSelfUrl;

    @DatabaseField(columnName = DB_COLUMN_CANCELLATION_URL)
    public String mCancellationUrl;

    @DatabaseField(columnName = DB_COLUMN_STORE_TYPE)
    public int mStoreType;

    @SerializedName("subscription_type_id")
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID)
    public long mSubscriptionTypeId;

    @SerializedName("cancelled")
    @DatabaseField(columnName = DB_COLUMN_IS_CANCELLED)
    public boolean mIsCancelled;

    @SerializedName("from")
    @DatabaseField(columnName = DB_COLUMN_FROM)
    public Date mFrom;

    @SerializedName("to")
    @DatabaseField(columnName = DB_COLUMN_TO)
    public Date mTo;


    @SerializedName("_links")
    private SubscriptionLinks mLinks;

    public Subscription() {
    }

    /**
     * Missing the whole links object makes the call throw. Once links exist, each URL is tried on
     * its own, so a missing self link still lets the cancellation link be read, and a missing link
     * leaves its field unchanged.
     */
    public void initUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        checkLinks();

        tryInitSelfUrl();
        tryCancellationUrl();
    }

    /**
     * A missing self link is logged as an error and not rethrown.
     */
    private void tryInitSelfUrl() {
        try {
            mSelfUrl = mLinks.getSelfUrl();
        } catch (LinkNotInJsonException ex) {
            Log.e(LOG_TAG, ":: tryInitSelfUrl ::", ex);
        }
    }

    private void tryCancellationUrl() {
        try {
            mCancellationUrl = mLinks.getCancellationUrl();
        } catch (LinkNotInJsonException ex) {
            Log.e(LOG_TAG, ":: tryCancellationUrl ::", ex);
        }
    }

    /**
     * The message names the missing member that was checked, for the logs.
     */
    private void checkLinks() throws LinkNotInJsonException {
        if (mLinks == null) throw new LinkNotInJsonException("subscription.mLinks");
    }

    @Override
    public Long getId() {
        return mId;
    }
}
