package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

import java.util.List;

/**
 * Bus event carrying the results of a finished search.
 */
public class SearchFinishedEvent {

    /**
     * The list is kept, not copied, so later changes to it show through.
     */
    public List<SearchResult> mSearchResults;

    public SearchFinishedEvent(List<SearchResult> searchResults) {
        mSearchResults = searchResults;
    }
}
