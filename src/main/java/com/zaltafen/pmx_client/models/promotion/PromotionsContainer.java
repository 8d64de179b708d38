/*
 * Wraps a promotions response read by Gson: the scrolling interval plus the elements nested under
 * _embedded. getPromotionElements returns a new empty list when _embedded is absent, otherwise the
 * embedded list itself.
 */
package com.zaltafen.pmx_client.models.promotion;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.hal.embedded.PromotionEmbedded;

import java.util.ArrayList;
import java.util.List;

public class PromotionsContainer {

	@SerializedName("scrolling_interval")
	public int mSwipeInterval;

	@SerializedName("_embedded")
	private PromotionEmbedded mEmbedded;

	public List<PromotionElement> getPromotionElements() {

		if (mEmbedded == null) {

			return new ArrayList<PromotionElement>();

		} else {

			return mEmbedded.mPromotionElements;

		}

	}

}
