/*
 * Wraps the app's default SharedPreferences as a static, type-checked key-value store, with one
 * getter/setter pair per setting. Every typed access goes through the private set and get. Both
 * first require instantiate() to have run, then check the key and its value class against the
 * registry filled in the static block, so an unregistered key or a mismatched type throws
 * IllegalArgumentException before storage is touched. instantiate() binds the preferences once per
 * process, adjusts the editions slider, applies branding defaults and runs numbered one-time
 * migrations. Missing values read back as "", 0 or false.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.HashMap;

public class PreferencesHelper {

    /**
     * Payment method codes stored under PAYMENT_METHOD. Because a missing int reads as 0, an unset
     * method counts as PAYMENT_METHOD_STORE.
     */
    public static final int PAYMENT_METHOD_STORE = 0;
    public static final int PAYMENT_METHOD_PAYPAL = 1;

    /**
     * Name and key of a separate preferences file, read only by getOldAuthTokenIfAvailable. They
     * are not registered in sPreferencesMap, so get and set would reject them.
     */
    public static final String OLD_SHARED_PREFERENCES = "com.ticmobile.pressmatrix.android";
    public static final String OLD_AUTH_TOKEN_KEY = "hash";

    /**
     * Preference keys. Each key used with get or set must also be registered with its value class
     * in the static block below, or preferencesSanityCheck throws at the first access.
     */
    public static final String PREFERENCES_MIGRATION_NUMBER = "preferences_migration_number";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String USER_EMAIL = "user_email";
    public static final String IS_USER_LOGGED_IN = "is_user_logged_in";
    public static final String API_URLS = "api_urls";
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String DOWNLOAD_ONLY_VIA_WIFI = "download_only_via_wifi";
    public static final String HOTZONE_HIGHLIGHTING_ENABLED = "hotzone_highlighting_enabled";
    public static final String PUBLIC_USER_ID = "public_user_id";
    public static final String WAS_APP_OPENED_BEFORE = "initial_app_start";
    public static final String INITIAL_READER_OPENED = "initial_reader_Start";
    public static final String CDN_URL = "cdn_url";
    public static final String IS_PAYMENT_METHOD_CHOSEN = "is_payment_method_chosen";
    public static final String IS_APP_REVIEWED = "is_app_reviewed";
    public static final String LAST_REVIEW_ASK_TIME = "last_review_ask_time";
    public static final String APP_REVIEWED_VALUE = "app_reviewed_value";
    public static final String MIGRATION_NUMBER = "migration_number";
    public static final String TEXT_MODE_FONT_SIZE = "text_mode_font_size";
    public static final String APP_VERSION = "app_version";
    public static final String GCM_REGISTRATION_ID = "gcm_registration_id";
    public static final String READER_BACKGROUND_COLOR = "reader_background_color";
    public static final String ONLINE_SEARCH_ENABLED = "online_search_enabled";
    public static final String USE_CATEGORIZED_SUBSCRIPTIONS = "use_categorized_subscriptions";
    public static final String WIDGET_ICON_SHOW_MODE = "widget_icon_show_mode";
    public static final String PROMOTION_OFFSCREEN_PAGE_LIMIT = "promotion_offscreen_page_limit";
    public static final String PROMOTIONS_SWIPE_INTERVAL = "promotions_swipe_interval";
    public static final String EDITIONS_COUNT_SEEKBAR_INDEX = "editions_count_seekbar_index";
    public static final String SHOW_STORAGE_LIMIT_REACHED_DIALOG = "show_storage_limit_reached_dialog";
    public static final String IS_CATEGORY_LIST_VIEW_OPEN = "is_category_list_view_open";
    public static final String CURRENT_CATEGORY_SELECTION_ID = "current_category_selection_id";
    public static final String CURRENT_FILTER_MODE = "current_filter_mode";
    public static final String WAS_OPENED_AFTER_TOPICS_MIGRATION = "was_opened_after_topics_migration";
    public static final String IS_PDF_ENABLED = "is_pdf_enabled";
    public static final String IS_PDF_SHARE_VIA_EMAIL_ENABLED = "is_pdf_share_via_email_enabled";
    public static final String IS_TTS_TEXT_WIDGET_ENABLED = "is_tts_text_widget_enabled";
    public static final String USE_UNCUT_COVERS = "use_uncut_covers";
    public static final String CURRENT_SECTION_ID = "current_section_id";
    public static final String KEEP_UNPUBLISHED_DOWNLOADS = "keep_unpublished_downloads";
    public static final String FREE_READING_MILLIS_LEFT = "free_reading_millis_left";
    public static final String ENCRYPTION_KEY = "encryption_key";
    public static final String IS_ANALYTICS_ENABLED = "is_analytics_enabled";
    public static final String DID_SHOW_ANALYTICS_OPT_IN_DIALOG = "did_show_analytics_opt_in_dialog";

    /**
     * Maps each key to the only value class allowed for it. It is filled once in the static block
     * and consulted by preferencesSanityCheck on every get and set.
     */
    private static HashMap<String, Class<?>> sPreferencesMap = new HashMap<>();
    /**
     * The application's default preferences, assigned once in instantiate. Every typed read and
     * write goes through it.
     */
    private static SharedPreferences mPreferences;

    /**
     * Serves only as the initialized marker that checkIfInitialized tests; no state is kept on the
     * instance.
     */
    private static PreferencesHelper mInstance;

    static {
        sPreferencesMap.put(PREFERENCES_MIGRATION_NUMBER, Integer.class);
        sPreferencesMap.put(AUTH_TOKEN, String.class);
        sPreferencesMap.put(USER_EMAIL, String.class);
        sPreferencesMap.put(IS_USER_LOGGED_IN, Boolean.class);
        sPreferencesMap.put(API_URLS, String.class);
        sPreferencesMap.put(PAYMENT_METHOD, Integer.class);
        sPreferencesMap.put(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
        sPreferencesMap.put(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
        sPreferencesMap.put(PUBLIC_USER_ID, String.class);
        sPreferencesMap.put(WAS_APP_OPENED_BEFORE, Boolean.class);
        sPreferencesMap.put(INITIAL_READER_OPENED, Boolean.class);
        sPreferencesMap.put(CDN_URL, String.class);
        sPreferencesMap.put(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
        sPreferencesMap.put(IS_APP_REVIEWED, Boolean.class);
        sPreferencesMap.put(LAST_REVIEW_ASK_TIME, Long.class);
        sPreferencesMap.put(APP_REVIEWED_VALUE, Integer.class);
        sPreferencesMap.put(MIGRATION_NUMBER, Integer.class);
        sPreferencesMap.put(TEXT_MODE_FONT_SIZE, Integer.class);
        sPreferencesMap.put(APP_VERSION, Integer.class);
        sPreferencesMap.put(GCM_REGISTRATION_ID, String.class);
        sPreferencesMap.put(READER_BACKGROUND_COLOR, Integer.class);
        sPreferencesMap.put(ONLINE_SEARCH_ENABLED, Boolean.class);
        sPreferencesMap.put(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
        sPreferencesMap.put(WIDGET_ICON_SHOW_MODE, String.class);
        sPreferencesMap.put(PROMOTION_OFFSCREEN_PAGE_LIMIT, Integer.class);
        sPreferencesMap.put(PROMOTIONS_SWIPE_INTERVAL, Integer.class);
        sPreferencesMap.put(EDITIONS_COUNT_SEEKBAR_INDEX, Integer.class);
        sPreferencesMap.put(SHOW_STORAGE_LIMIT_REACHED_DIALOG, Boolean.class);
        sPreferencesMap.put(IS_CATEGORY_LIST_VIEW_OPEN, Boolean.class);
        sPreferencesMap.put(CURRENT_CATEGORY_SELECTION_ID, Long.class);
        sPreferencesMap.put(CURRENT_FILTER_MODE, String.class);
        sPreferencesMap.put(WAS_OPENED_AFTER_TOPICS_MIGRATION, Boolean.class);
        sPreferencesMap.put(IS_PDF_ENABLED, Boolean.class);
        sPreferencesMap.put(IS_TTS_TEXT_WIDGET_ENABLED, Boolean.class);
        sPreferencesMap.put(IS_PDF_SHARE_VIA_EMAIL_ENABLED, Boolean.class);
        sPreferencesMap.put(USE_UNCUT_COVERS, Boolean.class);
        sPreferencesMap.put(CURRENT_SECTION_ID, String.class);
        sPreferencesMap.put(KEEP_UNPUBLISHED_DOWNLOADS, Boolean.class);
        sPreferencesMap.put(FREE_READING_MILLIS_LEFT, Long.class);
        sPreferencesMap.put(ENCRYPTION_KEY, String.class);
        sPreferencesMap.put(IS_ANALYTICS_ENABLED, Boolean.class);
        sPreferencesMap.put(DID_SHOW_ANALYTICS_OPT_IN_DIALOG, Boolean.class);
    }

    /**
     * Must run before any getter or setter. mInstance is assigned first so the following steps
     * pass checkIfInitialized, and mPreferences is set before them because they read and write
     * through it. Later calls do nothing, so the slider adjustment, branding defaults and
     * migrations run once per process.
     */
    public static void instantiate() {
        if (mInstance == null) {
            mInstance = new PreferencesHelper();

            mPreferences = PreferenceManager.getDefaultSharedPreferences(
                    PMXApplication.getInstance());

            // The slider step runs before the migrations. On a fresh install, migration step 4
            // then overwrites the index with 1.
            initializeEditionsCountSeekBarIndex();
            // Runs on every process start, so a hotzone setting changed by the user is replaced by
            // the branding value the next time instantiate first runs.
            initializeBrandingDefaults();

            handlePreferencesMigration();
        }
    }

    /**
     * Compares the editions on disk with the limit for the stored slider index and moves the index
     * up one step if the disk holds more. Example: index 1 keeps 5 editions; with 7 on disk the
     * index becomes 2, which keeps 10. It rises at most one step per call, and it stops at 3
     * because index 3 already means no limit (Integer.MAX_VALUE).
     */
    private static void initializeEditionsCountSeekBarIndex() {
        int editionsCountSeekbarIndex = getEditionsCountSeekbarIndex();

        // raise the selected slider index by one if more editions are stored than the current limit allows
        if (FileHelper.getAmountOfEditionsOnDisk() > getAmountOfEditionsToKeep() &&
                editionsCountSeekbarIndex < 3) {
            editionsCountSeekbarIndex++;
            setEditionsCountSeekbarIndex(editionsCountSeekbarIndex);
        }
    }

    private static void initializeBrandingDefaults() {
        // the hotzone highlighting feature is initialized from the branding defaults
        setHotzonesHighlightingEnabled(Branding.getBoolean("reader_hotzone_highlighting_enabled"));
    }

    /**
     * Applies numbered one-time steps. Each runs only while the stored
     * PREFERENCES_MIGRATION_NUMBER is below its number and then records that number, so steps run
     * in order and never twice. A fresh install reads 0 and runs all seven; a stored 4 runs only
     * steps 5 to 7. A new step must use the next number and record it the same way.
     */
    private static void handlePreferencesMigration() {
        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 1) {
            // Step 1 defaults the current section to "section_id_all" and seeds the reader colour
            // from resources.
            setCurrentSectionId("section_id_all");
            handleSetInitialReaderBackgroundColor();

            set(PREFERENCES_MIGRATION_NUMBER, 1);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 2) {
            setPromotionOffscreenPageLimit(5);

            set(PREFERENCES_MIGRATION_NUMBER, 2);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 3) {
            setPromotionsSwipeInterval(3000);

            set(PREFERENCES_MIGRATION_NUMBER, 3);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 4) {
            // Step 4 resets the slider to index 1 (5 editions), even if the startup adjustment
            // just raised it, and turns the storage-limit dialog on.
            setEditionsCountSeekbarIndex(1);
            setShowStorageLimitReachedDialog(true);

            set(PREFERENCES_MIGRATION_NUMBER, 4);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 5) {
            // Branding supplies minutes, and multiplying by 60000 converts them to milliseconds;
            // for example, 30 minutes becomes 1,800,000. The product is computed as an int and
            // then widened to long for the setter.
            setFreeReadingMillisLeft(
                    Branding.getInteger("free_reading_minutes") * 60000);

            set(PREFERENCES_MIGRATION_NUMBER, 5);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 6) {
            // Only this step writes the key during startup, so later process starts keep the same
            // stored key.
            setEncryptionKey(EncryptionHelper.generateEncryptionKey());

            set(PREFERENCES_MIGRATION_NUMBER, 6);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 7) {
            // Step 7 turns analytics on by default for both existing and new installs.
            setIsAnalyticsEnabled(true);
            set(PREFERENCES_MIGRATION_NUMBER, 7);
        }
    }

    /**
     * A stored colour of 0 is treated as unset, because get returns 0 for a missing int key. Only
     * in that case is the colour from resources written.
     */
    private static void handleSetInitialReaderBackgroundColor() {
        if (getReaderBackgroundColor() == 0) {
            setReaderBackgroundColor(PMXApplication.getInstance().getResources().getColor(R.color.reader_background));
        }
    }

    /**
     * Reads mPreferences directly, without checkIfInitialized or the key registry, so it accepts
     * any key, including unregistered ones.
     */
    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    /**
     * Writes through a fresh editor and commit() on each call, so every setter persists
     * synchronously. A null value returns before validation and leaves the old value in place. The
     * class comes from the runtime value, so primitives arrive boxed (an int as Integer) and must
     * equal the registered class exactly; for example, a Long passed for an Integer key throws.
     */
    @SuppressWarnings("unchecked")
    private static <T> void set(final String key, final T value) {
        checkIfInitialized();

        if (value == null) {
            return;
        }

        Class<T> type = (Class<T>) value.getClass();

        preferencesSanityCheck(key, type);

        SharedPreferences.Editor editor = mPreferences.edit();

        if (type.equals(String.class)) {
            editor.putString(key, (String) value);
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            editor.putLong(key, (Long) value);
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            editor.putBoolean(key, (Boolean) value);
        } else if (type.equals(Integer.class) || type.equals(Integer.class)) {
            editor.putInt(key, (Integer) value);
        } else {
            throw new IllegalArgumentException("Unsupported type " + value.getClass().toString());
        }

        editor.commit();
    }

    private static void checkIfInitialized() throws IllegalStateException {
        if (mInstance == null) {
            throw new IllegalStateException("You need to instantiate the PreferenceHelper " +
                    "first - call PreferenceHelper.instantiate()");
        }
    }

    /**
     * Reads with fixed defaults: "" for String, 0 for Long and Integer, false for Boolean. Callers
     * therefore cannot tell a missing value from a stored default, and the result is never null.
     * The requested class must equal the registered one; reading an Integer key as Long throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(String key, Class<T> type) {
        checkIfInitialized();

        preferencesSanityCheck(key, type);

        if (type.equals(String.class)) {
            return (T) mPreferences.getString(key, "");
        } else if (type.equals(Long.class)) {
            return (T) Long.valueOf(mPreferences.getLong(key, 0));
        } else if (type.equals(Boolean.class)) {
            return (T) Boolean.valueOf(mPreferences.getBoolean(key, false));
        } else if (type.equals(Integer.class)) {
            return (T) Integer.valueOf(mPreferences.getInt(key, 0));
        } else {
            throw new IllegalArgumentException("Unsupported type " + type);
        }
    }

    /**
     * Checks in order that the key is registered and then that the class equals the registered one
     * exactly. No widening or subclass match is accepted, so Integer and Long are not
     * interchangeable.
     */
    private static <T> void preferencesSanityCheck(String key, Class<T> type) {
        if (!sPreferencesMap.containsKey(key)) {
            throw new IllegalArgumentException("Unknown key " + key);
        }

        if (!sPreferencesMap.get(key).equals(type)) {
            throw new IllegalArgumentException("Invalid type " + type.getName() +
                    " for key " + key);
        }
    }

    public static void setAuthToken(String authToken) {
        set(AUTH_TOKEN, authToken);
    }

    public static String getAuthToken() {
        return get(AUTH_TOKEN, String.class);
    }

    public static void setUserEmail(String email) {
        set(USER_EMAIL, email);
    }

    public static String getUserEmail() {
        return get(USER_EMAIL, String.class);
    }

    public static void setUserIsLoggedIn(boolean isLoggedIn) {
        set(IS_USER_LOGGED_IN, isLoggedIn);
    }

    /**
     * Unboxing is safe here and in the other boolean and number getters, because get always
     * returns a boxed default rather than null.
     */
    public static boolean isUserLoggedIn() {
        return get(IS_USER_LOGGED_IN, Boolean.class);
    }

    /**
     * The URLs are stored as one JSON string produced by Gson.
     */
    public static void setApiUrls(ApiUrls apiUrls) {
        set(API_URLS, new Gson().toJson(apiUrls));
    }

    /**
     * Before any URLs are saved the stored string is "", which Gson turns into null. A fresh
     * ApiUrls is returned instead, so callers never receive null.
     */
    public static ApiUrls getApiUrls() {
        ApiUrls apiUrls = new Gson().fromJson(get(API_URLS, String.class), ApiUrls.class);
        if (apiUrls == null) {
            return new ApiUrls();
        }
        return apiUrls;
    }

    public static void setPaymentMethod(int paymentMethod) {
        set(PAYMENT_METHOD, paymentMethod);
    }

    public static int getPaymentMethod() {
        return get(PAYMENT_METHOD, Integer.class);
    }

    /**
     * An unset method reads as 0, so this is false until PAYMENT_METHOD_PAYPAL is stored.
     */
    public static boolean isPaymentMethodPaypal() {
        return getPaymentMethod() == PAYMENT_METHOD_PAYPAL;
    }

    public static boolean isPaymentMethodChosen() {
        return get(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
    }

    public static void setPaymentMethodChosen(boolean isChosen) {
        set(IS_PAYMENT_METHOD_CHOSEN, isChosen);
    }

    public static void setDownloadOnlyViaWifi(boolean downloadOnlyViaWifi) {
        set(DOWNLOAD_ONLY_VIA_WIFI, downloadOnlyViaWifi);
    }

    public static boolean isDownloadOnlyViaWifi() {
        return get(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
    }

    public static void setHotzonesHighlightingEnabled(boolean hotzonesHighlightingEnabled) {
        set(HOTZONE_HIGHLIGHTING_ENABLED, hotzonesHighlightingEnabled);
    }

    public static boolean isHotzonesHighlightedEnabled() {
        return get(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
    }

    /**
     * Removes every key from the default preferences, including the migration number and the
     * encryption key, and commits at once. It relies on instantiate having assigned mPreferences.
     * The migrations do not rerun until the next process start, because only the first instantiate
     * call runs them.
     */
    public static void clearAll() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public static void setPublicUserId(String publicUserId) {
        set(PUBLIC_USER_ID, publicUserId);
    }

    public static String getPublicUserId() {
        return get(PUBLIC_USER_ID, String.class);
    }

    /**
     * Sets a one-way flag; no setter writes false back, so only clearAll resets it.
     */
    public static void setAppWasOpenedBefore() {
        set(WAS_APP_OPENED_BEFORE, true);
    }

    public static boolean wasAppOpenedBefore() {
        return get(WAS_APP_OPENED_BEFORE, Boolean.class);
    }

    public static void setReaderOpenedInitial() {
        set(INITIAL_READER_OPENED, true);
    }

    public static boolean isReaderOpenedInitial() {
        return get(INITIAL_READER_OPENED, Boolean.class);
    }

    public static void setCdnUrl(String cdnUrl) {
        set(CDN_URL, cdnUrl);
    }

    public static String getCdnUrl() {
        return get(CDN_URL, String.class);
    }

    /**
     * Writes the flag and the score as two separate commits, with the flag first.
     */
    public static void setAppReviewed(int reviewedValue) {
        set(IS_APP_REVIEWED, true);
        set(APP_REVIEWED_VALUE, reviewedValue);
    }

    public static int getAppReviewValue() {
        return get(APP_REVIEWED_VALUE, Integer.class);
    }

    public static boolean isAppReviewed() {
        return get(IS_APP_REVIEWED, Boolean.class);
    }

    public static void setLastReviewAskTime(long lastReviewAskTime) {
        set(LAST_REVIEW_ASK_TIME, lastReviewAskTime);
    }

    public static long getLastReviewAskTime() {
        return get(LAST_REVIEW_ASK_TIME, Long.class);
    }

    public static void setMigrationNumber(int migrationNumber) {
        set(MIGRATION_NUMBER, migrationNumber);
    }

    /**
     * The value is stored as an Integer and widened to long on return.
     */
    public static long getMigrationNumber() {
        return get(MIGRATION_NUMBER, Integer.class);
    }

    public static void setTextModeFontSize(int fontSize) {
        set(TEXT_MODE_FONT_SIZE, fontSize);
    }

    public static int getTextModeFontSize() {
        return get(TEXT_MODE_FONT_SIZE, Integer.class);
    }

    public static void setAppVersion(int appVersion) {
        set(APP_VERSION, appVersion);
    }

    public static int getAppVersion() {
        return get(APP_VERSION, Integer.class);
    }

    public static void setGcmRegistrationId(String gcmId) {
        set(GCM_REGISTRATION_ID, gcmId);
    }

    public static String getGcmRegistrationId() {
        return get(GCM_REGISTRATION_ID, String.class);
    }

    /**
     * Reads the legacy OLD_SHARED_PREFERENCES file directly, bypassing get, the key registry and
     * the initialization check. It throws OldAuthTokenNotAvailableException when the preferences
     * object is null or the token is missing or empty, so callers get either a non-empty token or
     * the exception.
     */
    public static String getOldAuthTokenIfAvailable(Context context) throws OldAuthTokenNotAvailableException {
        SharedPreferences oldPreferences = context.getSharedPreferences(OLD_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if (oldPreferences == null) {
            throw new OldAuthTokenNotAvailableException();
        }

        String oldAuthToken = oldPreferences.getString(OLD_AUTH_TOKEN_KEY, null);
        if (TextUtils.isEmpty(oldAuthToken)) {
            throw new OldAuthTokenNotAvailableException();
        }

        return oldAuthToken;
    }

    public static void setReaderBackgroundColor(int color) {
        set(READER_BACKGROUND_COLOR, color);
    }

    public static int getReaderBackgroundColor() {
        return get(READER_BACKGROUND_COLOR, Integer.class);
    }

    public static void setOnlineSearchEnabled(boolean enabled) {
        set(ONLINE_SEARCH_ENABLED, enabled);
    }

    public static boolean isOnlineSearchEnabled() {
        return get(ONLINE_SEARCH_ENABLED, Boolean.class);
    }

    public static void setUseCategorizedSubscriptions(boolean use) {
        set(USE_CATEGORIZED_SUBSCRIPTIONS, use);
    }

    public static boolean shouldUseCategorizedSubscriptions() {
        return get(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
    }

    public static void setWidgetIconShowMode(String widgetIconShowMode) {
        set(WIDGET_ICON_SHOW_MODE, widgetIconShowMode);
    }

    /**
     * True only when the stored mode is exactly "all"; an unset mode reads as "" and gives false.
     */
    public static boolean shouldShowAllWidgetIcons() {
        return TextUtils.equals(get(WIDGET_ICON_SHOW_MODE, String.class), "all");
    }

    public static void setPromotionOffscreenPageLimit(int limit) {
        set(PROMOTION_OFFSCREEN_PAGE_LIMIT, limit);
    }

    public static int getPromotionOffscreenPageLimit() {
        return get(PROMOTION_OFFSCREEN_PAGE_LIMIT, Integer.class);
    }

    public static void setPromotionsSwipeInterval(int interval) {
        set(PROMOTIONS_SWIPE_INTERVAL, interval);
    }

    public static int getPromotionsSwipeInterval() {
        return get(PROMOTIONS_SWIPE_INTERVAL, Integer.class);
    }

    public static void setEditionsCountSeekbarIndex(int index) {
        set(EDITIONS_COUNT_SEEKBAR_INDEX, index);
    }

    public static int getEditionsCountSeekbarIndex() {
        return get(EDITIONS_COUNT_SEEKBAR_INDEX, Integer.class);
    }

    /**
     * Maps the slider index to the number of editions kept: 0 keeps 1, 1 keeps 5, 2 keeps 10. Any
     * other index, including 3 or a negative value, means no limit (Integer.MAX_VALUE).
     */
    public static int getAmountOfEditionsToKeep(int editionsCountSeekbarIndex) {
        switch (editionsCountSeekbarIndex) {
            case 0:
                return 1;
            case 1:
                return 5;
            case 2:
                return 10;
            default:
                return Integer.MAX_VALUE;
        }
    }

    public static int getAmountOfEditionsToKeep() {
        return getAmountOfEditionsToKeep(getEditionsCountSeekbarIndex());
    }

    public static void setShowStorageLimitReachedDialog(boolean show) {
        set(SHOW_STORAGE_LIMIT_REACHED_DIALOG, show);
    }

    public static boolean shouldShowStorageLimitReachedDialog() {
        return get(SHOW_STORAGE_LIMIT_REACHED_DIALOG, Boolean.class);
    }

    public static void setIsCategoryListViewOpen(boolean isOpen) {
        set(IS_CATEGORY_LIST_VIEW_OPEN, isOpen);
    }

    public static boolean isCategoryListViewOpen() {
        return get(IS_CATEGORY_LIST_VIEW_OPEN, Boolean.class);
    }

    public static void setCurrentCategorySelectionId(long selectionId) {
        set(CURRENT_CATEGORY_SELECTION_ID, selectionId);
    }

    public static long getCurrentCategorySelectionId() {
        return get(CURRENT_CATEGORY_SELECTION_ID, Long.class);
    }

    /**
     * Stores the enum constant's name; filterMode must not be null, because name() is called on
     * it.
     */
    public static void setCurrentFilterMode(FilterMode filterMode) {
        set(CURRENT_FILTER_MODE, filterMode.name());
    }

    /**
     * An unset mode reads as "" and throws a plain Exception. A stored name that is no longer a
     * FilterMode constant makes valueOf throw IllegalArgumentException.
     */
    public static FilterMode getCurrentFilterMode() throws Exception {
        String name = get(CURRENT_FILTER_MODE, String.class);

        if (TextUtils.isEmpty(name)) {
            throw new Exception("There is no filter mode set yet");
        }

        return FilterMode.valueOf(name);
    }

    public static boolean wasOpenedAfterTopicsMigration() {
        return get(WAS_OPENED_AFTER_TOPICS_MIGRATION, Boolean.class);
    }

    public static void setWasOpenedAfterTopicsMigration() {
        set(WAS_OPENED_AFTER_TOPICS_MIGRATION, true);
    }

    public static void setIsPdfEnabled(boolean isEnabled) {
        set(IS_PDF_ENABLED, isEnabled);
    }

    public static boolean isPdfEnabled() {
        return get(IS_PDF_ENABLED, Boolean.class);
    }

    public static void setIsTTSTextWidgetEnabled(boolean isEnabled) {
        set(IS_TTS_TEXT_WIDGET_ENABLED, isEnabled);
    }

    public static boolean isTextToSpeechEnabled() {
        return get(IS_TTS_TEXT_WIDGET_ENABLED, Boolean.class);
    }

    public static void setIsPdfShareViaEmailEnabled(boolean isEnabled) {
        set(IS_PDF_SHARE_VIA_EMAIL_ENABLED, isEnabled);
    }

    public static boolean isPdfShareViaEmailEnabled() {
        return get(IS_PDF_SHARE_VIA_EMAIL_ENABLED, Boolean.class);
    }

    public static void setUseUncutCovers(boolean use) {
        set(USE_UNCUT_COVERS, use);
    }

    public static boolean shouldUseUncutCovers() {
        return get(USE_UNCUT_COVERS, Boolean.class);
    }

    public static void setCurrentSectionId(String sectionId) {
        set(CURRENT_SECTION_ID, sectionId);
    }

    public static String getCurrentSectionId() {
        return get(CURRENT_SECTION_ID, String.class);
    }

    public static void setKeepUnpublishedDownloads(boolean keep) {
        set(KEEP_UNPUBLISHED_DOWNLOADS, keep);
    }

    public static boolean shouldKeepUnpublishedDownloads() {
        return get(KEEP_UNPUBLISHED_DOWNLOADS, Boolean.class);
    }

    /**
     * The long arrives boxed as Long, which matches the class registered for this key.
     */
    public static void setFreeReadingMillisLeft(long freeReadingMillisLeft) {
        set(FREE_READING_MILLIS_LEFT, freeReadingMillisLeft);
    }

    public static long getFreeReadingMillisLeft() {
        return get(FREE_READING_MILLIS_LEFT, Long.class);
    }

    public static void setEncryptionKey(String encryptionKey) {
        set(ENCRYPTION_KEY, encryptionKey);
    }

    public static String getEncryptionKey() {
        return get(ENCRYPTION_KEY, String.class);
    }

    public static void setIsAnalyticsEnabled(boolean isEnabled) {
        set(IS_ANALYTICS_ENABLED, isEnabled);
    }

    public static boolean isAnalyticsEnabled() {
        return get(IS_ANALYTICS_ENABLED, Boolean.class);
    }

    public static void setDidShowAnalyticsOptInDialog(boolean didShow) {
        set(DID_SHOW_ANALYTICS_OPT_IN_DIALOG, didShow);
    }

    public static boolean didShowAnalyticsOptInDialog() {
        return get(DID_SHOW_ANALYTICS_OPT_IN_DIALOG, Boolean.class);
    }
}
