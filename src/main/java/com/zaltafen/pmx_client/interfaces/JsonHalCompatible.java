package com.zaltafen.pmx_client.interfaces;

/**
 * A model parsed from HAL JSON whose URL fields are filled from its "_links" after parsing.
 */
public interface JsonHalCompatible {

    /**
     * Call after Gson parsing; until then the URL fields stay unset.
     */
    void initUrlsFromJsonHalLinks();
}
