/*
 * An event that holds one SearchResult reference in a public mutable field, stored as passed in.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.search.SearchResult;

public class ReaderNavigationSearchItemClickEvent {
    public SearchResult mSearchResult;

    public ReaderNavigationSearchItemClickEvent(SearchResult searchResult) {
        mSearchResult = searchResult;
    }
}
