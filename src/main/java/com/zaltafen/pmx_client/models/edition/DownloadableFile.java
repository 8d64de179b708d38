package com.zaltafen.pmx_client.models.edition;

import com.zaltafen.pmx_client.interfaces.HasId;

/**
 * A file of an edition that the download service fetches: a page or a widget, known by its id,
 * the id of its edition and the URL it is downloaded from.
 */
public abstract class DownloadableFile implements HasId<Long> {

    @Override
    public abstract Long getId();

    /**
     * Primitive, unlike getId's Long, so it can never be null.
     */
    public abstract long getEditionId();

    public abstract String getDownloadUrl();
}
