/*
 * An event that holds one Widget in mImageWidget, stored exactly as passed in.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Widget;

public class ReaderNavigationImageItemClickEvent {

    public Widget mImageWidget;

    public ReaderNavigationImageItemClickEvent(Widget imageWidget) {
        mImageWidget = imageWidget;
    }
}
