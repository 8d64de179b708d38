/*
 * Represents a stored place from the places endpoint, with a point, a radius and a message and
 * action URL for leaving it. The same fields come from Gson, are saved by ORMLite in the places
 * table keyed by id, and pass through a Parcel in one fixed order.
 */
package com.zaltafen.pmx_client.models.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

/**
 * Contains the data of the Place model that is available through the
 * {@link Profile#getPlacesUrl()}.
 */
@DatabaseTable(tableName = Place.DB_TABLE_NAME)
public class Place implements HasId<Long>, Parcelable {

    public static final String DB_TABLE_NAME = "places";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_LATITUDE = "latitude";
    public static final String DB_COLUMN_LONGITUDE = "longitude";
    public static final String DB_COLUMN_RADIUS = "radius";
    public static final String DB_COLUMN_LEAVE_MESSAGE = "leave_message";
    public static final String DB_COLUMN_LEAVE_ACTION_URL = "leave_action_url";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;

    /**
     * The JSON keys "lat" and "lng" map to the latitude and longitude columns.
     */
    @SerializedName("lat")
    @DatabaseField(columnName = DB_COLUMN_LATITUDE)
    public double mLatitude;

    @SerializedName("lng")
    @DatabaseField(columnName = DB_COLUMN_LONGITUDE)
    public double mLongitude;

    @SerializedName("radius")
    @DatabaseField(columnName = DB_COLUMN_RADIUS)
    public int mRadius;

    @SerializedName("message")
    @DatabaseField(columnName = DB_COLUMN_LEAVE_MESSAGE)
    public String mLeaveMessage;

    @SerializedName("action_url")
    @DatabaseField(columnName = DB_COLUMN_LEAVE_ACTION_URL)
    public String mLeaveActionUrl;

    /**
     * Gson calls this no-argument constructor, so a place whose JSON lacks "radius" keeps 250
     * rather than 0.
     */
    public Place() {
        mRadius = 250;
    }

    @Override
    public Long getId() {
        return mId;
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: id, name, latitude, longitude, radius,
     * message, action URL. Changing one side alone scrambles every later field.
     */
    protected Place(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mRadius = in.readInt();
        mLeaveMessage = in.readString();
        mLeaveActionUrl = in.readString();
    }

    /**
     * Writes every field, so an unparceled place matches the original, unlike Cover, which drops
     * some fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mRadius);
        dest.writeString(mLeaveMessage);
        dest.writeString(mLeaveActionUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
