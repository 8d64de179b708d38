/*
 * A mutable holder for an optional date range, where either bound may be null. Because the fields
 * are transient, Java serialization and Gson's default serialization skip them.
 */
package com.zaltafen.pmx_client.models;

import java.util.Date;

public class FilterParams {

    private transient Date mDateFrom;
    private transient Date mDateTo;

    public FilterParams(){}

    public FilterParams(Date dateFrom, Date dateTo){
        setDateFrom(dateFrom);
        setDateTo(dateTo);
    }

    public void setDateFrom(Date date){
        mDateFrom = date;
    }

    public void setDateTo(Date date){
        mDateTo = date;
    }

    public Date getDateFrom(){
        return mDateFrom;
    }

    public Date getDateTo(){
        return mDateTo;
    }
}
