/*
 * Models one promotion item (banner, edition or category) read from JSON with Gson and stored by
 * ORMLite in promotion_elements. Type and action are kept as the raw server strings so they
 * persist unchanged. Paired getters and setters translate them to and from PromotionType and
 * PromotionAction through the KEY_ constants. The target string is read either as a view key
 * through getGoToViewTarget or as a pipe-separated store list through getGoToAppstoreTarget.
 * Source and destination covers are foreign rows whose getters throw CoverNotFoundException when
 * absent; the has methods give the same test without the exception.
 */
package com.zaltafen.pmx_client.models.promotion;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.enums.promotion.PromotionGoToViewTarget;
import com.zaltafen.pmx_client.enums.promotion.PromotionType;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Utils;

@DatabaseTable(tableName = PromotionElement.DB_TABLE_NAME)
public class PromotionElement implements HasId<Long> {

	public static final String DB_TABLE_NAME = "promotion_elements";

	public static final String KEY_TYPE_BANNER = "banner";
	public static final String KEY_TYPE_EDITION = "edition";
	public static final String KEY_TYPE_CATEGORY = "category";

	public static final String KEY_ACTION_GOTO_EDITION = "goto_edition";
	public static final String KEY_ACTION_GOTO_CATEGORY = "goto_category";
	public static final String KEY_ACTION_GOTO_APPSTORE = "goto_appstore";
	public static final String KEY_ACTION_GOTO_WEBSITE = "goto_website";
	public static final String KEY_ACTION_GOTO_VIEW = "goto_view";

	public static final String KEY_TARGET_SUBSCRIPTIONS = "subscriptions";
	public static final String KEY_TARGET_SHARING = "sharing";
	public static final String KEY_TARGET_VOUCHERS = "vouchers";
	public static final String KEY_TARGET_LOGIN = "login";
	public static final String KEY_TARGET_RATING = "rating";

	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_SOURCE_COVER_ID = "source_cover_id";
	public static final String DB_COLUMN_DESTINATION_COVER_ID = "destination_cover_id";
	public static final String DB_COLUMN_POSITION = "position";
	public static final String DB_COLUMN_BACKGROUND_COLOR = "background_color";
	public static final String DB_COLUMN_IS_EXTERNAL = "is_external";
	public static final String DB_COLUMN_TYPE = "type";
	public static final String DB_COLUMN_ACTION = "action";
	public static final String DB_COLUMN_TARGET = "target";
	public static final String DB_COLUMN_BANNER_LANDSCAPE_URL = "banner_landscape_url";
	public static final String DB_COLUMN_BANNER_PORTRAIT_URL = "banner_portrait_url";
	public static final String DB_COLUMN_BANNER_PHONE_URL = "banner_phone_url";
	public static final String DB_COLUMN_TRACKING_URL = "tracking_url";
	public static final String DB_COLUMN_DISPLAY_MODE = "display_mode";

	@SerializedName("id")
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	public long mId;
	/**
	 * The JSON source object becomes a Cover; ORMLite stores only its id in source_cover_id and,
	 * through foreignAutoRefresh, reloads the full Cover on read.
	 */
	@SerializedName("source")
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_SOURCE_COVER_ID)
	private Cover mSourceCover;
	/**
	 * The cover to open, from the JSON open key, is stored the same way in destination_cover_id.
	 */
	@SerializedName("open")
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_DESTINATION_COVER_ID)
	private Cover mDestinationCover;
	@SerializedName("position")
	@DatabaseField(columnName = DB_COLUMN_POSITION)
	public int mPosition;
	@SerializedName("background_color")
	@DatabaseField(columnName = DB_COLUMN_BACKGROUND_COLOR)
	public String mBackgroundColor;
	@SerializedName("external")
	@DatabaseField(columnName = DB_COLUMN_IS_EXTERNAL)
	public boolean mIsExternal;
	/**
	 * Kept as a raw string so unknown server values survive a save; getType returns NOT_AVAILABLE
	 * for any value outside the three KEY_TYPE constants.
	 */
	@SerializedName("promotion_type")
	@DatabaseField(columnName = DB_COLUMN_TYPE)
	private String mType;
	@SerializedName("action")
	@DatabaseField(columnName = DB_COLUMN_ACTION)
	private String mAction;
	@SerializedName("target")
	@DatabaseField(columnName = DB_COLUMN_TARGET)
	public String mTarget;
	@SerializedName("banner_landscape")
	@DatabaseField(columnName = DB_COLUMN_BANNER_LANDSCAPE_URL)
	public String mBannerLandscapeUrl;
	@SerializedName("banner_portrait")
	@DatabaseField(columnName = DB_COLUMN_BANNER_PORTRAIT_URL)
	public String mBannerPortraitUrl;
	@SerializedName("banner_phone")
	@DatabaseField(columnName = DB_COLUMN_BANNER_PHONE_URL)
	public String mBannerPhoneUrl;
	@SerializedName("tracking_url")
	@DatabaseField(columnName = DB_COLUMN_TRACKING_URL)
	public String mTrackingUrl;
	@SerializedName("display_mode")
	@DatabaseField(columnName = DB_COLUMN_DISPLAY_MODE)
	private String mDisplayMode;

	@Override
	public Long getId() {
		return mId;
	}

	public PromotionType getType() {

		if (Utils.equals(mType, KEY_TYPE_EDITION)) {
			return PromotionType.EDITION;
		} else if (Utils.equals(mType, KEY_TYPE_CATEGORY)) {
			return PromotionType.CATEGORY;
		} else if (Utils.equals(mType, KEY_TYPE_BANNER)) {
			return PromotionType.BANNER;
		} else {
			return PromotionType.NOT_AVAILABLE;
		}

	}

	/**
	 * NOT_AVAILABLE hits the default branch and leaves mType as it was, so setType cannot clear a
	 * stored type.
	 */
	public void setType(PromotionType type) {

		switch (type) {
		case EDITION:
			mType = KEY_TYPE_EDITION;
			break;

		case CATEGORY:
			mType = KEY_TYPE_CATEGORY;
			break;

		case BANNER:
			mType = KEY_TYPE_BANNER;
			break;

		default:
			break;
		}

	}

	public PromotionAction getAction() {

		if (Utils.equals(mAction, KEY_ACTION_GOTO_EDITION)) {
			return PromotionAction.GOTO_EDITION;
		} else if (Utils.equals(mAction, KEY_ACTION_GOTO_CATEGORY)) {
			return PromotionAction.GOTO_CATEGORY;
		} else if (Utils.equals(mAction, KEY_ACTION_GOTO_APPSTORE)) {
			return PromotionAction.GOTO_APPSTORE;
		} else if (Utils.equals(mAction, KEY_ACTION_GOTO_WEBSITE)) {
			return PromotionAction.GOTO_WEBSITE;
		} else if (Utils.equals(mAction, KEY_ACTION_GOTO_VIEW)) {
			return PromotionAction.GOTO_VIEW;
		} else {
			return PromotionAction.NOT_AVAILABLE;
		}

	}

	/**
	 * As with setType, NOT_AVAILABLE leaves the stored action untouched; each other constant
	 * writes its KEY_ACTION string, which getAction maps back to the same constant.
	 */
	public void setAction(PromotionAction action) {

		switch (action) {
		case GOTO_EDITION:
			mAction = KEY_ACTION_GOTO_EDITION;
			break;

		case GOTO_CATEGORY:
			mAction = KEY_ACTION_GOTO_CATEGORY;
			break;

		case GOTO_APPSTORE:
			mAction = KEY_ACTION_GOTO_APPSTORE;
			break;

		case GOTO_WEBSITE:
			mAction = KEY_ACTION_GOTO_WEBSITE;
			break;

		case GOTO_VIEW:
			mAction = KEY_ACTION_GOTO_VIEW;
			break;

		default:
			break;
		}

	}

	/**
	 * Static, so a bare target string can be mapped without an element; a string matching none of
	 * the five KEY_TARGET keys, such as an app-store list, yields NOT_AVAILABLE.
	 */
	public static PromotionGoToViewTarget getGoToViewTarget(String target) {

		if (Utils.equals(target, KEY_TARGET_SUBSCRIPTIONS)) {
			return PromotionGoToViewTarget.SUBSCRIPTIONS;
		} else if (Utils.equals(target, KEY_TARGET_SHARING)) {
			return PromotionGoToViewTarget.SHARING;
		} else if (Utils.equals(target, KEY_TARGET_VOUCHERS)) {
			return PromotionGoToViewTarget.VOUCHERS;
		} else if (Utils.equals(target, KEY_TARGET_LOGIN)) {
			return PromotionGoToViewTarget.LOGIN;
		} else if (Utils.equals(target, KEY_TARGET_RATING)) {
			return PromotionGoToViewTarget.RATING;
		} else {
			return PromotionGoToViewTarget.NOT_AVAILABLE;
		}

	}

	/**
	 * Expects fields separated by '|', where index 1 is the Google store value and index 2 the
	 * Amazon one; index 0 is never returned. target must be non-null because split is called on it
	 * directly.
	 */
	public static String getGoToAppstoreTarget(String target) {

		// A limit of -1 keeps trailing empty fields, so "a|b|" gives three parts and an Amazon
		// build returns an empty third field rather than failing the length check.
		String[] separatedTargets = target.split("\\|", -1);

		// Example with "a|b|c": a Google build returns "b" and an Amazon build returns "c". With
		// "a|b", an Amazon build fails the length check and gets "". If the Google check fails
		// only on length, the Amazon check still runs.
		if (Branding.isGoogleAppStore() && separatedTargets.length > 1) {
			return separatedTargets[1];
		} else if (Branding.isAmazonAppStore() && separatedTargets.length > 2) {
			return separatedTargets[2];
		} else {
			return "";
		}

	}

	public String getGoToAppStoreTarget() {
		return getGoToAppstoreTarget(mTarget);
	}

	public Cover getSourceCover() throws CoverNotFoundException {

		if (mSourceCover == null) {

			throw new CoverNotFoundException();

		} else {

			return mSourceCover;

		}

	}

	public Cover getDestinationCover() throws CoverNotFoundException {

		if (mDestinationCover == null) {

			throw new CoverNotFoundException();

		} else {

			return mDestinationCover;

		}

	}

	public boolean hasSourceCover() {
		return (mSourceCover != null);
	}

	public boolean hasDestinationCover() {
		return (mDestinationCover != null);
	}

	public void setSourceCover(Cover sourceCover) {
		mSourceCover = sourceCover;
	}

	public void setDestinationCover(Cover destinationCover) {
		mDestinationCover = destinationCover;
	}

	/**
	 * Resolves the stored display_mode string through Utils on each call; only the string is
	 * persisted.
	 */
	public DisplayMode getDisplayMode() {
		return Utils.getDisplayMode(mDisplayMode);
	}

}
