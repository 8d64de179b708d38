/*
 * Describes a subscription offer read from JSON with Gson and stored by ORMLite in
 * subscription_types, together with the ids of the categories it covers. Those ids live in two
 * places. One is a plain list filled from JSON or by setCategoryIdsFromJson, which ORMLite does
 * not store. The other is a foreign collection of CategoryId rows that ORMLite fills on read.
 * getCategoryIds hides this split by preferring the JSON list and otherwise converting the stored
 * rows.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "subscription_types")
public class SubscriptionType implements HasId<Long> {

	public static final String VALUE_MONTH = "months";

	private static final String DB_COLUMN_ID = "id";
	private static final String DB_COLUMN_TITLE = "title";
	private static final String DB_COLUMN_DURATION_AMOUNT = "duration_amount";
	private static final String DB_COLUMN_DURATION_UNIT = "duration_unit";
	private static final String DB_COLUMN_CURRENCY = "currency";
	private static final String DB_COLUMN_PRICE = "price";
	private static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
	private static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
	private static final String DB_COLUMN_CATEGORY_IDS = "category_ids";

	@SerializedName("id")
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	public long mId;
	@SerializedName("title")
	@DatabaseField(columnName = DB_COLUMN_TITLE)
	public String mTitle;
	@SerializedName("duration_amount")
	@DatabaseField(columnName = DB_COLUMN_DURATION_AMOUNT)
	public int mDurationAmount;
	@SerializedName("duration_unit")
	@DatabaseField(columnName = DB_COLUMN_DURATION_UNIT)
	public String mDurationUnit;
	@SerializedName("currency")
	@DatabaseField(columnName = DB_COLUMN_CURRENCY)
	public String mCurrency;
	@SerializedName("price")
	@DatabaseField(columnName = DB_COLUMN_PRICE)
	public String mPrice;
	@SerializedName("amazon_sku")
	@DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
	public String mAmazonProductId;
	@SerializedName("google_product_id")
	@DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
	public String mGoogleProductId;
	/**
	 * Not a database field, so it is lost once the object is saved and read back; a reloaded
	 * instance relies on mCategoryIds instead.
	 */
	@SerializedName("category_ids")
	private List<Long> mCategoryIdsFromJson;
	/**
	 * Has no serialized name and is filled by ORMLite from CategoryId rows that reference this
	 * subscription type.
	 */
	@ForeignCollectionField(columnName = DB_COLUMN_CATEGORY_IDS)
	private Collection<CategoryId> mCategoryIds;

	/**
	 * Example: parsed JSON ids [4, 9] come back as that same list, not a copy; two stored
	 * CategoryId rows give a new list of their ids; neither source gives a fresh empty list.
	 */
	public List<Long> getCategoryIds() {

		if (!Utils.isCollectionEmpty(mCategoryIdsFromJson)) {

			return mCategoryIdsFromJson;

		} else if (!Utils.isCollectionEmpty(mCategoryIds)) {

			return parseCategoryIds();

		} else {

			return new ArrayList<Long>();

		}

	}

	private List<Long> parseCategoryIds() {

		List<Long> ids = new ArrayList<Long>();

		for (CategoryId categoryId : mCategoryIds) {
			ids.add(categoryId.mCategoryId);
		}

		return ids;

	}

	@Override
	public Long getId() {
		return mId;
	}

	public void setCategoryIdsFromJson(List<Long> categoryIds) {
		mCategoryIdsFromJson = categoryIds;
	}

}
