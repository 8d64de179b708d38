/*
 * Holds one search hit, with its edition, page, position, widget and matched text, filled in from
 * JSON by Gson or by the constructor. It can also be passed between Android components as a
 * Parcelable. Only page position, page id, widget id and article text go through the parcel, so
 * the other fields come back at their defaults.
 */
package com.zaltafen.pmx_client.models.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.interfaces.HasId;

import java.util.Date;

public class SearchResult implements HasId<Long>, Parcelable {
    public long mId;
    public int mPageIndex;

    //FK to Edition
    public long mEditionId;
    public String mEditionTitle;

    public Date mEditionPublishedAt;

    public String mCoverImageUrl;

    @SerializedName(value = "content")
    public String mArticleText;

    public String mSearchPhrase;

    @SerializedName(value = "page_position")
    public int mPagePosition;

    @SerializedName(value = "page_id")
    public long mPageId;

    @SerializedName(value = "widget_id")
    public long mTextWidgetId;

    /**
     * The page index is kept in mId, and mPageIndex is left at zero.
     */
    public SearchResult(int pageIndex, long editionId) {
        mId = pageIndex;
        mEditionId = editionId;
    }

    /**
     * The HasId identity is the edition id, not mId, so all hits from one edition report the same
     * id.
     */
    @Override
    public Long getId() {
        return mEditionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor, because Parcel
     * values are read back by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPagePosition);
        dest.writeLong(mPageId);
        dest.writeLong(mTextWidgetId);
        dest.writeString(mArticleText);
    }

    /**
     * Fields not in the parcel, such as the edition id, title and date, stay at null or zero.
     */
    private SearchResult(Parcel in) {
        mPagePosition = in.readInt();
        mPageId = in.readLong();
        mTextWidgetId = in.readLong();
        mArticleText = in.readString();
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {

        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
