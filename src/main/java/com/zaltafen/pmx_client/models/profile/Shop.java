/*
 * Maps one shop entry between Gson JSON keys and the ORMLite shops table, keyed by id; the edition
 * link has no serialized name and is attached through setCover.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Shop.DB_TABLE_NAME)
public class Shop {
	
	public static final String DB_TABLE_NAME = "shops";
	
	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_EDITION_ID = "edition_id";
	public static final String DB_COLUMN_URL = "url";
	public static final String DB_COLUMN_BUTTON_TEXT = "button_text";
	
	@SerializedName("id")
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	public long mId;
	/**
	 * Stores only the cover's id in edition_id; foreignAutoRefresh makes ORMLite load the whole
	 * Cover whenever a Shop row is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_EDITION_ID)
	private Cover mCover;
	@SerializedName("url")
	@DatabaseField(columnName = DB_COLUMN_URL)
	public String mUrl;
	@SerializedName("button_text")
	@DatabaseField(columnName = DB_COLUMN_BUTTON_TEXT)
	public String mButtonText;
	
	public void setCover(Cover cover) {
		mCover = cover;
	}
	
}
