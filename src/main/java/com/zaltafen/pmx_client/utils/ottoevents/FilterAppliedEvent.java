/*
 * An event that holds one FilterParams reference in a final field, assigned once.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.FilterParams;

public class FilterAppliedEvent {

    public final FilterParams mFilterParams;

    public FilterAppliedEvent(FilterParams filterParams) {
        mFilterParams = filterParams;
    }
}
