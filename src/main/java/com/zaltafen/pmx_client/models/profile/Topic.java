/*
 * Holds one topic tile read from JSON with Gson and stored by ORMLite in topics, linked to a
 * Category. The category link has no serialized name and is set through setCategory. Callers read
 * it through getCategory, which throws when it is missing, or through getCategoryName, which falls
 * back to an empty string. The display mode stays a raw string and is turned into a DisplayMode
 * only on read.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.utils.Utils;

@DatabaseTable(tableName = Topic.DB_TABLE_NAME)
public class Topic {

	public static final String DB_TABLE_NAME = "topics";

	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_IMAGE_URL = "image_url";
	public static final String DB_COLUMN_CATEGORY_ID = "category_id";
	public static final String DB_COLUMN_POSITION = "position";
	public static final String DB_COLUMN_BACKGROUND_COLOR = "background_color";
	public static final String DB_COLUMN_GRAVITY = "gravity";
	public static final String DB_COLUMN_DISPLAY_MODE = "display_mode";

	@SerializedName("id")
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	public long mId;
	@SerializedName("image")
	@DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
	public String mImageUrl;
	/**
	 * ORMLite does not persist this field, so it is null on every instance read from the database
	 * until other code assigns it.
	 */
	public String mPreparedImageUrl;
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_CATEGORY_ID)
	private Category mCategory;
	@SerializedName("position")
	@DatabaseField(columnName = DB_COLUMN_POSITION)
	public int mPosition;
	@SerializedName("background_color")
	@DatabaseField(columnName = DB_COLUMN_BACKGROUND_COLOR)
	public String mBackgroundColor;
	@SerializedName("gravity")
	@DatabaseField(columnName = DB_COLUMN_GRAVITY)
	public String mGravity;
	@SerializedName("display_mode")
	@DatabaseField(columnName = DB_COLUMN_DISPLAY_MODE)
	private String mDisplayMode;

	public void setCategory(Category category) {
		mCategory = category;
	}

	public Category getCategory() throws CategoryNotFoundException {

		if (mCategory == null) {

			throw new CategoryNotFoundException();

		} else {

			return mCategory;

		}

	}

	public String getCategoryName() {

		// Unlike getCategory, a missing category does not throw here; it yields "".
		return (mCategory == null ? "" : mCategory.mName);

	}

	public DisplayMode getDisplayMode() {
		return Utils.getDisplayMode(mDisplayMode);
	}

}
