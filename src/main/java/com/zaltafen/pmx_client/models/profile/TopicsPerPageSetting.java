/*
 * Stores four per-layout topic counts read from JSON with Gson and saved by ORMLite, and picks the
 * one for the current device. getTopicsPerPage checks orientation first and screen class second to
 * choose among the four.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.utils.Utils;

@DatabaseTable(tableName = TopicsPerPageSetting.DB_TABLE_NAME)
public class TopicsPerPageSetting {

	public static final String DB_TABLE_NAME = "topics_per_page_settings";
	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_PHONE_PORTRAIT = "phone_portrait";
	public static final String DB_COLUMN_PHONE_LANDSCAPE = "phone_landscape";
	public static final String DB_COLUMN_TABLET_PORTRAIT = "tablet_portrait";
	public static final String DB_COLUMN_TABLET_LANDSCAPE = "tablet_landscape";

	public static final int ID = 123;

	/**
	 * Has no serialized name, so the row key is not taken from the JSON and must be assigned
	 * before ORMLite saves the row.
	 */
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	public int mId;
	@SerializedName("phone_portrait")
	@DatabaseField(columnName = DB_COLUMN_PHONE_PORTRAIT)
	private int mPhonePortrait;
	@SerializedName("phone_landscape")
	@DatabaseField(columnName = DB_COLUMN_PHONE_LANDSCAPE)
	private int mPhoneLandscape;
	@SerializedName("tablet_portrait")
	@DatabaseField(columnName = DB_COLUMN_TABLET_PORTRAIT)
	private int mTabletPortrait;
	@SerializedName("tablet_landscape")
	@DatabaseField(columnName = DB_COLUMN_TABLET_LANDSCAPE)
	private int mTabletLandscape;

	public int getTopicsPerPage() {
		
		// Example: a tablet in landscape fails the portrait check, then fails the phone check, and
		// gets mTabletLandscape.
		if (Utils.isDeviceInPortrait()) {
			return (Utils.isPhoneScreen() ? mPhonePortrait : mTabletPortrait);
		} else {
			return (Utils.isPhoneScreen() ? mPhoneLandscape : mTabletLandscape);
		}
		
	}

}
