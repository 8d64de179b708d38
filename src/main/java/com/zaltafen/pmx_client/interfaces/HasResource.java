package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * An object with a file on disk that is deleted together with its database row.
 */
public interface HasResource {

    void deleteResources() throws PageNotFoundException, FileNameExtractionException;

    /**
     * Tells whether there is a file at all before deleteResources is called on it.
     */
    boolean hasResourceOnDisk();
}
