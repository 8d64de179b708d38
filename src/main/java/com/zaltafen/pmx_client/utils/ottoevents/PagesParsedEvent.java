/*
 * An event that holds a list of Page objects; the list reference is stored, not copied.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Page;

import java.util.List;

public class PagesParsedEvent {

    public List<Page> mPages;

    public PagesParsedEvent(List<Page> pages) {
        mPages = pages;
    }
}
