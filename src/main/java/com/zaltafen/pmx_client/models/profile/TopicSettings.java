package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;

/**
 * Single-row table of the profile's "topics_setting": parallax and gradient flags of the topics
 * list and how many topics fit on a page.
 */
@DatabaseTable(tableName = TopicSettings.DB_TABLE_NAME)
public class TopicSettings {

	/**
	 * Single-row table: the id is fixed and set outside the JSON, never read from it.
	 */
	public static final String DB_TABLE_NAME = "topic_settings";
	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_IS_PARALLAX_ENABLED = "is_parallax_enabled";
	public static final String DB_COLUMN_IS_GRADIENT_ENABLED = "is_gradient_enabled";
	public static final String DB_COLUMN_IS_GRADIENT_TEXT_ENABLED = "is_gradient_text_enabled";
	public static final String DB_COLUMN_TOPICS_PER_PAGE_SETTING_ID = "topics_per_page_setting_id";

	/**
	 * Has no JSON key; DatabaseHelper sets the fixed id before storing.
	 */
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	public int mId;
	@SerializedName("parallax_enabled")
	@DatabaseField(columnName = DB_COLUMN_IS_PARALLAX_ENABLED)
	public boolean mIsParallaxEnabled;
	@SerializedName("gradient_enabled")
	@DatabaseField(columnName = DB_COLUMN_IS_GRADIENT_ENABLED)
	public boolean mIsGradientEnabled;
	@SerializedName("gradient_text_enabled")
	@DatabaseField(columnName = DB_COLUMN_IS_GRADIENT_TEXT_ENABLED)
	public boolean mIsGradientTextEnabled;
	/**
	 * Stored as the id of its own row, which must be written first.
	 */
	@SerializedName("topics_per_page")
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_TOPICS_PER_PAGE_SETTING_ID)
	private TopicsPerPageSetting mTopicsPerPageSetting;

	/**
	 * Throws with the JSON key name when "topics_per_page" was absent, instead of returning null.
	 */
	public TopicsPerPageSetting getTopicsPerPageSetting() throws DataNotInJsonException {

		if (mTopicsPerPageSetting == null) {

			throw new DataNotInJsonException("topics_per_page");

		}

		return mTopicsPerPageSetting;

	}

	/**
	 * The count for the current screen class and orientation.
	 */
	public int getTopicsPerPage() {

		// Requires topics_per_page to be present. foreignAutoRefresh makes ORMLite load the
		// referenced row whenever this row is read from the database.
		return mTopicsPerPageSetting.getTopicsPerPage();

	}

}
