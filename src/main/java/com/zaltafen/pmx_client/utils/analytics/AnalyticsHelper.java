/*
 * Collects app analytics events, enriches them with shared context and republishes them to whoever
 * subscribes. Every public log method builds a parameter map, then funnels into logEvent,
 * logTimedEvent or endTimedEvent. Those three emit an AnalyticsEvent on a static subject and
 * record a text line in a short in-memory history. getBasisParams supplies the common fields
 * merged into most events: bundle identifier, client version, device token and orientation. Many
 * values are pipe-joined strings from concatenateValueParams, so receivers split composite values
 * on "|". Forwarding to subscribers is gated by the enabled flag, but the text history is written
 * regardless of it.
 */
package com.zaltafen.pmx_client.utils.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.LocationNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.LimitedStack;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class AnalyticsHelper {

	/**
	 * Holds the most recent debug lines for getEventLogAsString, created with a limit of 10; each
	 * emit also pushes one line here, whether or not analytics is enabled.
	 */
	private static LimitedStack<String> mEventStack = new LimitedStack<String>(10);
	/**
	 * Hot stream of all emitted events; as a PublishSubject it replays nothing, so a subscriber
	 * only sees events sent after it subscribed.
	 */
	private static PublishSubject<AnalyticsEvent> mTrackedEvents = PublishSubject.create();

	/**
	 * Starts false, so getTrackedEvents delivers nothing until setIsEnabled(true) is called.
	 */
	private static boolean mIsEnabled;

	private static final String LOG_TAG = "AnalyticsHelper";

	private static final String ORIENTATION_LANDSCAPE = "Landscape";
	private static final String ORIENTATION_PORTRAIT = "Portrait";
	public static final String VALUE_KIOSK = "kiosk";
	public static final String VALUE_PAGE_SLIDE = "pageSlide";
	public static final String VALUE_TOOLBAR_ICON = "toolbarIcon";
	public static final String VALUE_NAVIGATION = "navigation";
	public static final String VALUE_SEARCH = "search";
	public static final String VALUE_PAGE = "page";
	public static final String VALUE_JUMP_TO_PAYMENT_BUTTON = "jumpToPaymentButton";
	public static final String VALUE_READER = "reader";

	public static final String KEY_EDITION_ID = "editionId";
	public static final String KEY_PAGE_NUMBER = "pageNumber";
	public static final String KEY_ORIENTATION = "orientation";
	public static final String KEY_FROM_WHERE = "fromWhere";
	public static final String KEY_WIDGET_ID = "resourceId";
	public static final String KEY_IS_PDF = "isPdf";
	public static final String KEY_LOCAL_TIME = "localTime";
	public static final String KEY_UTC_TIME = "utcTime";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_SALE_TYPE = "saleType";
	public static final String KEY_IS_PREVIEW = "isPreview";
	public static final String KEY_WIDGET_TYPE = "widgetType";
	public static final String KEY_PROMOTION_ELEMENT_ID = "elementId";
	public static final String KEY_PROMOTION_ELEMENT_ID_LOCAL_TIME = "elementIdLocalTime";
	public static final String KEY_PROMOTION_ELEMENT_ID_UTC_TIME = "elementIdUtcTime";
	public static final String KEY_SHOP_ID_LOCAL_TIME = "shopIdLocalTime";
	public static final String KEY_SHOP_ID_UTC_TIME = "shopIdUtcTime";
	public static final String KEY_TOPIC_ID_LOCAL_TIME = "topicIdLocalTime";
	public static final String KEY_TOPIC_ID_UTC_TIME = "topicIdUtcTime";
	public static final String KEY_SEARCH_TERM = "searchTerm";

	public static final String KEY_CLIENT_VERSION = "clientVersion";
	public static final String KEY_IAB_RECEIPT = "inAppBillingReceipt";
	public static final String KEY_USER_DEVICE_TOKEN = "userDeviceToken";
	public static final String KEY_BUNDLE_IDENTIFIER = "bundleIdentifier";
	public static final String KEY_UNIQUE_READER = "uniqueReader";
	public static final String KEY_EDITION_IDS = "editionIds";

	public static final String EVENT_OPEN_APPLICATION = "open_application";
	public static final String EVENT_LOGIN = "tap_login";
	public static final String EVENT_SHARE_FACEBOOK = "share_facebook";
	public static final String EVENT_SHARE_EMAIL = "share_email";
	public static final String EVENT_SHARE_ALL = "share_all";
	public static final String EVENT_SHOW_HELP = "show_help";

	public static final String EVENT_KIOSK_TAP_TOPIC = "kiosk_tap_topic";
	public static final String EVENT_KIOSK_SHOW_USER_NAVIGATION = "kiosk_show_user_navigation";
	public static final String EVENT_KIOSK_SHOW_TOPICS = "kiosk_show_topics";
	public static final String EVENT_KIOSK_SHOW_PROMOTION = "kiosk_show_promotion";
	public static final String EVENT_KIOSK_TAP_PROMOTION = "kiosk_tap_promotion";
	public static final String EVENT_KIOSK_TAP_SEARCH_RESULT = "kiosk_tap_search_result";
	public static final String EVENT_KIOSK_SEARCH = "kiosk_search";
	public static final String EVENT_KIOSK_SHARE_PDF = "kiosk_share_pdf";
	public static final String EVENT_KIOSK_SHOW_FILTER_OVERLAY = "kiosk_show_filter";

	public static final String EVENT_KIOSK_SHOW_FILTER_NAVIGATION = "kiosk_show_filter_navigation";
	public static final String EVENT_KIOSK_SHOW_FILTER_DOWNLOADED_EDITIONS = "kiosk_show_filter_downloaded_editions";
	public static final String EVENT_KIOSK_SHOW_FILTER_ALL_EDITIONS = "kiosk_show_filter_all_editions";
	public static final String EVENT_KIOSK_SHOW_FILTER_CATEGORIES = "kiosk_show_filter_categories";
	public static final String EVENT_KIOSK_SHOW_FILTER_BOOKMARKS = "kiosk_show_filter_bookmarks";

	public static final String EVENT_KIOSK_SHOW_IMPRINT = "kiosk_layer_terms";
	public static final String EVENT_KIOSK_SHOW_REGISTER = "kiosk_layer_register";
	public static final String EVENT_KIOSK_SHOW_RESTORE = "kiosk_layer_restore";
	public static final String EVENT_KIOSK_SHOW_LOGIN = "kiosk_layer_login";
	public static final String EVENT_KIOSK_SHOW_SUBSCRIPTIONS = "kiosk_layer_subscriptions";
	public static final String EVENT_KIOSK_SHOW_SETTINGS = "kiosk_layer_settings";
	public static final String EVENT_KIOSK_SHOW_VOUCHER_CODE = "kiosk_layer_voucher_code";
	public static final String EVENT_KIOSK_SHOW_SHARING = "kiosk_layer_sharing";

	public static final String EVENT_KIOSK_SHOW_EDITION_INFO = "kiosk_show_edition_info";
	public static final String EVENT_KIOSK_APPLY_FILTER = "kiosk_apply_filter";

	public static final String EVENT_READER_SHOW_PULLDOWN_LAYOUT = "reader_show_pulldown_menu";
	public static final String EVENT_READER_SHOW_NAVIGATION = "reader_show_navigation";
	public static final String EVENT_READER_SHOW_PAYMENT_PAGE = "reader_show_paymentpage";
	public static final String EVENT_READER_TAP_BACK_BUTTON = "reader_tap_back_button";
	public static final String EVENT_READER_SHOW_PAGE = "reader_show_page";
	public static final String EVENT_READER_TAP_SEARCH_RESULT = "reader_tap_search_result";
	public static final String EVENT_READER_SHOW_SEARCH = "reader_show_search";
	public static final String EVENT_READER_SHOW_PAGES = "reader_show_pages";
	public static final String EVENT_READER_SHOW_IMAGE_GALLERY = "reader_show_image_gallery";
	public static final String EVENT_READER_SHOW_BOOKMARKS = "reader_show_bookmarks";
	public static final String EVENT_READER_SHOW_HOTZONES = "reader_hotzone_highlight";
	public static final String EVENT_READER_CLOSE_READER = "edition_close_reader";
	/**
	 * Prefix joined with a widget kind to form event names, for example "reader_open_" + "image"
	 * gives "reader_open_image".
	 */
	public static final String EVENT_READER_OPEN_PREFIX = "reader_open_";
	public static final String EVENT_READER_SHOW_SHARING = "reader_show_sharing";
	public static final String EVENT_READER_OPEN_WIDGET = EVENT_READER_OPEN_PREFIX + "widget";
	public static final String EVENT_READER_SET_BOOKMARK = "reader_set_bookmarks";
	public static final String EVENT_READER_TAP_SHOP_BUTTON = "reader_tap_shop_button";
	public static final String EVENT_READER_SEARCH = "reader_search";
	public static final String EVENT_OPEN_READER = "edition_open_reader";
	public static final String EVENT_READER_EDITION_DOWNLOAD_STARTED = "edition_download";
	public static final String EVENT_READER_EDITION_DOWNLOAD_FINISHED = "edition_download_complete";
	public static final String EVENT_PAYMENT_PURCHASE_EDITION = "tap_purchase";
	public static final String EVENT_PAYMENT_PURCHASE_SUBSCRIPTION = "tap_subscription";
	public static final String EVENT_PAYMENT_PURCHASE_SUCCESS = "transaction_purchase_complete";
	public static final String EVENT_PAYMENT_SUBSCRIPTION_SUCCESS = "transaction_subscription_complete";
	public static final String EVENT_VOUCHER_SUCCESS = "transaction_voucher_code_complete";
	public static final String EVENT_FREE_READING_SHOW_FAQ = "free_reading_show_faq";
	public static final String EVENT_FREE_READING_SHOW_LOCKSCREEN = "free_reading_show_lockscreen";
	public static final String EVENT_FREE_READING_LOCKSCREEN_TAP_UNLOCK = "free_reading_lockscreen_tap_unlock";
	public static final String EVENT_SHOW_MAP_WITH_PLACES = "show_map_with_places";
	public static final String EVENT_SEND_VOUCHER_CODE = "enter_voucher_code";
	public static final String EVENT_TTS_TEXT_WIDGET_PLAY = "tts_text_widget_play";
	public static final String EVENT_TTS_TEXT_WIDGET_FINISHED = "tts_text_widget_finished";

	public static void setIsEnabled(boolean isEnabled) {
		AnalyticsHelper.mIsEnabled = isEnabled;
	}

	public static Observable<AnalyticsEvent> getTrackedEvents() {
		// The filter reads mIsEnabled when each event passes, not when subscribing, so toggling
		// the flag affects existing subscribers at once; events emitted while disabled are
		// dropped, not buffered.
		return mTrackedEvents.filter(whereIsEnabled()).asObservable();
	}

	@NonNull
	private static Func1<AnalyticsEvent, Boolean> whereIsEnabled() {
		return new Func1<AnalyticsEvent, Boolean>() {
			@Override
			public Boolean call(AnalyticsEvent analyticsEvent) {
				return mIsEnabled;
			}
		};
	}

	public static void logEvent(String event) {
		DebugLogger.d(":: logEvent :: " + event);
		// This overload sends only the basis parameters; there is no caller map here.
		mTrackedEvents.onNext(AnalyticsEvent.asNormal(event, getBasisParams()));
		mEventStack.push(":: logEvent :: " + event);
	}

	private static Map<String, Object> getBasisParams() {

		Map<String, Object> params = new HashMap<String, Object>();
		// Values are read from the application instance, so they reflect the state at the moment
		// of each event, not at startup.
		Context context = PMXApplication.getInstance();

		String versionName = Utils.tryGetAppVersionName();

		final int orientation = context.getResources().getConfiguration().orientation;
		// Only ORIENTATION_PORTRAIT maps to "Portrait"; every other configuration value, including
		// undefined, is reported as "Landscape".
		String orientationName = (orientation == Configuration.ORIENTATION_PORTRAIT) ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
		// Gives "packageName|profileId", where the second part is the branding string
		// "delivery_profile_id".
		params.put(KEY_BUNDLE_IDENTIFIER, concatenateValueParams(context.getPackageName(), Branding.getString("delivery_profile_id")));
		params.put(KEY_CLIENT_VERSION, versionName);
		// Device token is "authToken|ANDROID_ID"; with no stored token the first part becomes
		// "unknown", for example "unknown|<android id>".
		params.put(KEY_USER_DEVICE_TOKEN, concatenateValueParams(getAuthToken(), Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		params.put(KEY_ORIENTATION, orientationName);

		return params;
	}

	private static String getAuthToken() {
		String test = PreferencesHelper.getAuthToken();

		// An empty stored token is replaced by the literal "unknown", so log values never start
		// with an empty segment before the "|".
		return (test.isEmpty()) ? "unknown" : test;
	}

	public static void logEvent(String event, Map<String, Object> params) {
		// The JSON in the debug line is taken before the basis parameters are merged, so it shows
		// only the caller's keys.
		DebugLogger.d(":: logEvent :: " + event + ": params=" + new Gson().toJson(params));

		Map<String, Object> basisParams = getBasisParams();
		// Mutates the caller's map, which must be non-null and writable; basis values overwrite
		// any caller key with the same name, such as orientation.
		params.putAll(basisParams);

		mTrackedEvents.onNext(AnalyticsEvent.asNormal(event, params));
		mEventStack.push(":: logEvent :: " + event);
	}

	public static void logTimedEvent(String event, Map<String, Object> params) {
		DebugLogger.d(":: logTimedEvent :: " + event + ": params=" + new Gson().toJson(params));

		Map<String, Object> basisParams = getBasisParams();
		params.putAll(basisParams);

		// Emits a begin marker for a timed event; endTimedEvent closes it by name. Unlike
		// logEvent, the history line includes the merged parameters.
		mTrackedEvents.onNext(AnalyticsEvent.asBeginTimed(event, params));
		mEventStack.push(":: logTimedEvent :: " + event + ": params=" + new Gson().toJson(params));
	}

	public static void logEvent(String event, String fromWhere) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_FROM_WHERE, fromWhere);
		logEvent(event, params);
	}

	/**
	 * Joins values with "|" and no trailing separator: ("App", "Name", 42) gives "App|Name|42"; a
	 * null value appends as "null". At least one value is required, or deleteCharAt would get
	 * index -1.
	 */
	private static String concatenateValueParams(Object... values) {
		StringBuilder builder = new StringBuilder(1000);
		for (Object value : values) {
			builder.append(value);
			builder.append("|");
		}

		// Removes the "|" added after the last value.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	public static void endTimedEvent(String event) {
		DebugLogger.d(":: endTimedEvent :: " + event);
		// The end marker carries no parameters, not even the basis ones.
		mTrackedEvents.onNext(AnalyticsEvent.asEndTimed(event));
		mEventStack.push(":: endTimedEvent :: " + event);
	}

	public static void logReaderEvent(String event, Edition edition) {

		logEvent(event, getReaderParams(edition));
	}

	/**
	 * A null edition yields an empty map, so the event is still sent, carrying only the basis
	 * parameters.
	 */
	private static Map<String, Object> getReaderParams(Edition edition) {

		Map<String, Object> params = new HashMap<String, Object>();

		if (edition != null) {
			params.put(KEY_EDITION_ID, getEditionIdStringValue(edition));

			// Page value has the form "AppName|EditionName|id|Seite n", where n is the page index
			// plus one.
			params.put(KEY_PAGE_NUMBER, getPageNumberStringValue(edition));

			// Stored as a Boolean object, not a string, unlike the other reader fields.
			params.put(KEY_IS_PREVIEW, edition.isPreview());
		}

		return params;
	}

	private static String getEditionIdStringValue(Edition edition) {
		return getEditionIdStringValue(edition.mName, edition.mId);
	}

	private static String getEditionIdStringValue(Cover cover) {
		return getEditionIdStringValue(cover.mTitle, cover.mEditionId);
	}

	/**
	 * Edition identifier is "AppName|EditionName|id", taking the app name from the string resource
	 * app_name.
	 */
	private static String getEditionIdStringValue(String editionName, long id) {
		return concatenateValueParams(getAppName(), editionName, id);
	}

	private static String getAppName() {
		return PMXApplication.getInstance().getString(R.string.app_name);
	}

	private static String getPageNumberStringValue(Edition edition) {
		return getPageNumberStringValue(edition.mName, edition.mId, edition.getCurrentPageIndex(-2));
	}

	private static String getPageNumberStringValue(String editionName, long id, int pageIndex) {
		// Converts the zero-based index to a human page number: index 0 gives "Seite 1", index 4
		// gives "Seite 5".
		return concatenateValueParams(getAppName(), editionName, id, "Seite " + (pageIndex + 1));
	}

	public static void logOpenImageEvent(String fromWhere, Edition edition, long widgetId) {

		// getWidgetParams returns a fresh mutable map, so adding fromWhere here does not affect
		// other events.
		final Map<String, Object> widgetParams = getWidgetParams(edition, widgetId);
		widgetParams.put(KEY_FROM_WHERE, fromWhere);

		logEvent(EVENT_READER_OPEN_PREFIX + "image", widgetParams);

	}

	public static void logOpenTextEvent(Edition edition, long widgetId) {
		logEvent(EVENT_READER_OPEN_PREFIX + "text", getWidgetParams(edition, widgetId));
	}

	public static void logWidgetEvent(String event, Edition edition, long widgetId) {
		logEvent(event, getWidgetParams(edition, widgetId));
	}

	private static Map<String, Object> getWidgetParams(Edition edition, long widgetId) {
		Map<String, Object> params = getReaderParams(edition);
		// Stored under key "resourceId" as a long, next to the reader fields of the edition.
		params.put(KEY_WIDGET_ID, widgetId);
		return params;
	}

	public static void logWidgetEvent(Edition edition, Widget widget) {
		// Picks the event name from the widget type: PAGE becomes reader_open_pagelink, URL types
		// go to logUrlWidgetEvent, AUDIO and VIDEO append the type string, and all other types log
		// reader_open_widget with a widgetType field.
		switch (widget.getType()) {
		case PAGE:
			logWidgetEvent(EVENT_READER_OPEN_PREFIX + "pagelink", edition, widget.mId);
			break;
		case URL_EXTERN:
		case URL_INTERN:
			logUrlWidgetEvent(edition, widget);
			break;
		case AUDIO:
		case VIDEO:
			logWidgetEvent(EVENT_READER_OPEN_PREFIX + widget.getTypeAsString(), edition, widget.mId);
			break;
		default:
			logTypedWidgetEvent(EVENT_READER_OPEN_WIDGET, edition, widget);
			break;
		}

	}

	private static void logUrlWidgetEvent(Edition edition, Widget widget) {
		// URL widgets showing a maps icon are reported as a generic widget event with widgetType
		// "maps"; others become reader_open_weblink.
		if (widget.hasMapsIcon()) {
			logMapsWidgetEvent(edition, widget);
		} else {
			logWidgetEvent(EVENT_READER_OPEN_PREFIX + "weblink", edition, widget.mId);
		}

	}

	private static void logMapsWidgetEvent(Edition edition, Widget widget) {
		final Map<String, Object> params = getWidgetParams(edition, widget.mId);
		params.put(KEY_WIDGET_TYPE, "maps");
		logEvent(EVENT_READER_OPEN_WIDGET, params);
	}

	private static void logTypedWidgetEvent(String event, Edition edition, Widget widget) {
		final Map<String, Object> params = getWidgetParams(edition, widget.mId);
		// The type string goes into a parameter here, rather than into the event name as in the
		// AUDIO and VIDEO case.
		params.put(KEY_WIDGET_TYPE, widget.getTypeAsString());
		logEvent(event, params);
	}

	public static void logReaderShowPageEvent(Edition edition) {

		final Map<String, Object> params = getReaderParams(edition);
		// Dereferences edition directly, so unlike getReaderParams this method needs a non-null
		// edition.
		params.put(KEY_IS_PDF, edition.shouldUsePdf());
		params.put(KEY_LOCATION, getLocationString());
		// Starts a timed event, so a later endTimedEvent with EVENT_READER_SHOW_PAGE closes it.
		logTimedEvent(EVENT_READER_SHOW_PAGE, params);
	}

	private static String getLocationString() {
		try {
			Location lastLocation = LocationHelper.getInstance().getLastLocation();
			// Gives "latitude|longitude" in Java's default double formatting.
			return lastLocation.getLatitude() + "|" + lastLocation.getLongitude();
		} catch (LocationNotFoundException e) {
			// A missing location is reported as "0|0", keeping the two-part format so receivers
			// can always split it.
			return "0|0";
		}
	}

	public static void logReaderEvent(String event, Cover cover) {
		logEvent(event, getReaderParams(cover));
	}

	private static Map<String, Object> getReaderParams(Cover cover) {
		Map<String, Object> params = new HashMap<String, Object>();

		// Only the edition identifier is set from a cover; there is no page number or preview flag
		// as with an Edition.
		if (cover != null) {
			params.put(KEY_EDITION_ID, getEditionIdStringValue(cover));
		}

		return params;
	}

	public static void logPurchaseSubscriptionEvent(SubscriptionType subscriptionType, String fromWhere) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The third argument already contains an inner "|", so saleType ends up with four
		// pipe-separated segments: id, title, "googleId:…" and "amazonSku:…".
		String saleType = concatenateValueParams(subscriptionType.mId, subscriptionType.mTitle, "googleId:" + subscriptionType.mGoogleProductId + "|amazonSku:" + subscriptionType.mGoogleProductId);
		params.put(KEY_SALE_TYPE, saleType);
		params.put(KEY_FROM_WHERE, fromWhere);
		logEvent(EVENT_PAYMENT_PURCHASE_SUBSCRIPTION, params);
	}

	public static String getEventLogAsString() {
		StringBuilder result = new StringBuilder();
		// Uses the platform line separator so each recorded line ends up on its own line in the
		// returned text.
		String NEW_LINE = System.getProperty("line.separator");

		// Lines come out in the iteration order of LimitedStack, holding only what it has kept.
		for (String event : mEventStack) {
			result.append(event);
			result.append(NEW_LINE);
		}

		return result.toString();
	}

	public static void logReaderEvent(String event, Cover cover, String fromWhere) {
		Map<String, Object> params = getReaderParams(cover);

		params.put(KEY_FROM_WHERE, fromWhere);

		logEvent(event, params);
	}

	private static String getLocalTimeString() {
		Calendar now = Calendar.getInstance(Locale.getDefault());
		return getTimeStringFromCalendar(now);
	}

	// Copies the calendar's date and hour fields into a default-zone calendar and formats them to hour precision
	private static String getTimeStringFromCalendar(Calendar calendar) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
		Calendar filteredDate = new GregorianCalendar();
		filteredDate.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		filteredDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		filteredDate.set(Calendar.DATE, calendar.get(Calendar.DATE));
		filteredDate.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		// The fields are copied into a calendar in the default zone and formatted in that zone, so
		// the source calendar's wall-clock hour survives: with the device at UTC+2 at 15:xx, the
		// local string ends in "15" and the UTC string ends in "13".
		return dateFormat.format(filteredDate.getTimeInMillis());
	}

	private static String getUTCTimeString() {
		// Passing a UTC calendar makes its hour fields read in UTC; formatting after the copy
		// keeps that hour.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return getTimeStringFromCalendar(now);
	}

	public static void logPromotionTappedEvent(long promotionId) {
		Map<String, Object> params = new HashMap<>();

		// Value is "promotionId|yyyy-MM-dd HH" in local time, for example "17|…15"; the next key
		// carries the same id with the UTC hour.
		params.put(KEY_PROMOTION_ELEMENT_ID_LOCAL_TIME, concatenateValueParams(promotionId, getLocalTimeString()));
		params.put(KEY_PROMOTION_ELEMENT_ID_UTC_TIME, concatenateValueParams(promotionId, getUTCTimeString()));

		logEvent(EVENT_KIOSK_TAP_PROMOTION, params);
	}

	public static void logPromotionShownEvent(long promotionId) {
		Map<String, Object> params = new HashMap<>();

		// Shown promotions record only the raw id as a long, with no time values, unlike the tap
		// event.
		params.put(KEY_PROMOTION_ELEMENT_ID, promotionId);

		logEvent(EVENT_KIOSK_SHOW_PROMOTION, params);
	}

	public static void logTopicTappedEvent(long topicId) {
		Map<String, Object> params = new HashMap<>();

		// Same "id|hour" pair as promotions, once for local time and once for UTC.
		params.put(KEY_TOPIC_ID_LOCAL_TIME, concatenateValueParams(topicId, getLocalTimeString()));
		params.put(KEY_TOPIC_ID_UTC_TIME, concatenateValueParams(topicId, getUTCTimeString()));

		logEvent(EVENT_KIOSK_TAP_TOPIC, params);
	}

	public static void logShopButtonTappedEvent(long shopId) {
		Map<String, Object> params = new HashMap<>();

		params.put(KEY_SHOP_ID_LOCAL_TIME, concatenateValueParams(shopId, getLocalTimeString()));
		params.put(KEY_SHOP_ID_UTC_TIME, concatenateValueParams(shopId, getUTCTimeString()));

		logEvent(EVENT_READER_TAP_SHOP_BUTTON, params);
	}

	public static void logKioskTapSearchResultEvent(SearchResult searchResult) {
		Map<String, Object> params = new HashMap<>();

		// A search result reuses the edition identifier format "AppName|EditionTitle|editionId".
		params.put(KEY_EDITION_ID, getEditionIdStringValue(searchResult.mEditionTitle, searchResult.mEditionId));

		logEvent(EVENT_KIOSK_TAP_SEARCH_RESULT, params);

	}

	public static void logOpenReaderEvent(Cover item) {
		Map<String, Object> params = getReaderParams(item);

		// uniqueReader is true when no file exists at the edition's path, so the open is reported
		// before any local copy exists; item must be non-null here.
		params.put(KEY_UNIQUE_READER, !FileHelper.isExisting(FileHelper.getPathToEdition(item.mEditionId)));
		params.put(KEY_LOCAL_TIME, getLocalTimeString());
		params.put(KEY_LOCATION, getLocationString());

		// Timed like the page event; it carries local hour and location in addition to the cover's
		// edition identifier.
		logTimedEvent(EVENT_OPEN_READER, params);

	}

	public static void logKioskSearchEvent(String keyword) {
		Map<String, Object> params = new HashMap<>();

		// Search term is "authToken|keyword", with "unknown" used when no token is stored.
		params.put(AnalyticsHelper.KEY_SEARCH_TERM, concatenateValueParams(getAuthToken(), keyword));

		logEvent(AnalyticsHelper.EVENT_KIOSK_SEARCH, params);

	}

	public static void logReaderSearchEvent(Edition edition, String query) {
		Map<String, Object> params = new HashMap<>();

		// Adds the edition id between token and query: "token|42|query".
		params.put(KEY_SEARCH_TERM, concatenateValueParams(getAuthToken(), edition.mId, query));

		logEvent(EVENT_READER_SEARCH, params);
	}

	public static void logKioskSharePdfsEvent(List<Cover> shareables) {

		Map<String, Object> params = new HashMap<>();

		params.put(KEY_EDITION_IDS, getEditionIdsAsString(shareables));

		logEvent(AnalyticsHelper.EVENT_KIOSK_SHARE_PDF, params);

	}

	/**
	 * Joins edition ids with ";" and adds nothing before the first one: ids 3 and 7 give "3;7",
	 * and an empty list gives "".
	 */
	private static String getEditionIdsAsString(List<Cover> shareables) {

		String ids = "";
		boolean firstRun = false;
		for (Cover cover : shareables) {
			// The flag becomes true after the first item, so the separator goes only between
			// entries.
			if (firstRun) {
				ids += ";";
			}

			ids += cover.mEditionId;

			firstRun = true;
		}

		return ids;
	}

	/**
	 * Uses the same widget parameters as other widget events; only the event name differs between
	 * play and finished.
	 */
	public static void logTTSTextWidgetPlayEvent(Edition edition, long widgetId) {
		logEvent(EVENT_TTS_TEXT_WIDGET_PLAY, getWidgetParams(edition, widgetId));
	}

	public static void logTTSTextWidgetFinishedEvent(Edition edition, long widgetId) {
		logEvent(EVENT_TTS_TEXT_WIDGET_FINISHED, getWidgetParams(edition, widgetId));
	}

	public static void logDownloadStartedEvent(Edition edition) {
		Map<String, Object> params = getReaderParams(edition);

		// Start and finish download events share the same shape, reader parameters plus "lat|lon",
		// and differ only in name.
		params.put(KEY_LOCATION, getLocationString());

		logEvent(EVENT_READER_EDITION_DOWNLOAD_STARTED, params);
	}
	public static void logDownloadFinishedEvent(Edition edition) {
		Map<String, Object> params = getReaderParams(edition);

		params.put(KEY_LOCATION, getLocationString());

		logEvent(EVENT_READER_EDITION_DOWNLOAD_FINISHED, params);
	}
}
