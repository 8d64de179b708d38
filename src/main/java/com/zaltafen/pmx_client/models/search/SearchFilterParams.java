/*
 * Builds the body of a search request: a query phrase plus, when a CategorySelection is given, its
 * category ids and date range, and serializes it with Gson. The date setters override the parent's
 * so that each date also gets a "yyyy-MM-dd" string copy, and those string fields are what go out
 * under date_from and date_to. If the selection's dates cannot be read, the search still goes
 * ahead without them.
 */
package com.zaltafen.pmx_client.models.search;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.profile.CategorySelection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SearchFilterParams extends FilterParams{
    public static final String LOG_TAG = SearchFilterParams.class.getSimpleName();

    public static final String JSON_KEY_DATE_FROM = "date_from";
    public static final String JSON_KEY_DATE_TO = "date_to";

    @SerializedName(value = "query")
    public String mPhrase;

    @SerializedName(value = "category_ids")
    private List<Long> mCategoryIds;

    @SerializedName(value = JSON_KEY_DATE_FROM)
    private String mDateFromAsString;

    @SerializedName(value = JSON_KEY_DATE_TO)
    private String mDateToAsString;

    public SearchFilterParams(String query){
        mPhrase = query;
    }

    public SearchFilterParams(String query, CategorySelection categorySelection){
        mPhrase = query;

        mCategoryIds = categorySelection.getCategoryIds();
        // A selection without dates is not an error here; the query and category ids stay set
        // either way.
        trySetFilterDates(categorySelection);
    }

    /**
     * DateNotSetException is logged as a warning and swallowed. Because "from" is set before "to",
     * a failure partway can leave the from date set while the to date is not.
     */
    private void trySetFilterDates(CategorySelection categorySelection){
        try{
            setFilterDates(categorySelection);
        }catch(DateNotSetException ex){
            Log.w(LOG_TAG, ":: trySetFilterDates ::"+ ex.getMessage());
        }
    }

    private void setFilterDates(CategorySelection categorySelection) throws DateNotSetException{
        setDateFrom(categorySelection.getFilterDateFrom());
        setDateTo(categorySelection.getFilterDateTo());
    }

    @Override
    public void setDateFrom(Date date) {
        super.setDateFrom(date);
        mDateFromAsString = formatDate(date);
    }

    /**
     * A new SimpleDateFormat is made on each call, using the device's default time zone, so the
     * day written is the local calendar day.
     */
    public String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    @Override
    public void setDateTo(Date date) {
        super.setDateTo(date);
        mDateToAsString = formatDate(date);
    }

    /**
     * Gson serializes the instance's non-static fields, including the string date fields under
     * their date_from and date_to keys.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
