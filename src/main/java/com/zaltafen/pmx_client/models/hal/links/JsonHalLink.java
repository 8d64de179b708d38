/*
 * One HAL link object: Gson maps its "href" key, which getUrl and setUrl read and write.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;

public class JsonHalLink {
    @SerializedName("href")
    private String mHref;

    public String getUrl() {
        return mHref;
    }

    public void setUrl(String href) {
        mHref = href;
    }
}
