/*
 * Plain Gson target for one store SKU detail record, mapping product id, type, price, title and
 * description, all kept as strings, price included.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

public class SkuDetailInfo {
    public static final String LOG_TAG = "SkuDetailInfo";

    @SerializedName("productId")
    public String mProductId;

    @SerializedName("type")
    public String mType;

    @SerializedName("price")
    public String mPrice;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("description")
    public String mDescription;
}
