/*
 * Drives the kiosk screen: a sliding menu activity whose middle area shows covers, topics,
 * bookmarks, articles or search results, chosen by a static stack of filter modes. Menu clicks and
 * Otto bus events push modes onto the stack. handleShowMiddleMenuFragment and the filter title
 * helpers turn the current mode into the visible fragment and header, and back navigation either
 * pops the stack or clears the search phrase. On resume the activity registers for bus events and
 * requests a profile update. The update's callbacks refresh promotions, places, toolbar buttons
 * and the stack when topics appear or vanish. Edit mode for covers and bookmarks, kiosk header
 * slide animations, lock screen checks, analytics opt-in and logout are handled here as well.
 */
package com.zaltafen.pmx_client.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseSlidingActivity;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.EditMode;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.FilterOverlayFragment;
import com.zaltafen.pmx_client.fragments.LeftMenuFragment;
import com.zaltafen.pmx_client.fragments.RightMenuFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.fragments.TopicsFragment;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.mvpviews.articles.ArticlesFragment;
import com.zaltafen.pmx_client.updaters.PlacesUpdater;
import com.zaltafen.pmx_client.updaters.ProfileUpdater;
import com.zaltafen.pmx_client.updaters.PromotionElementsUpdater;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.ServiceLauncher;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.analytics.FirebaseAnalyticsTracker;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CategoryClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CloseFilterOverlayEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DeactivateFilterIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableEditModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableEditButtonsEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterClosedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.LongPressCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TopicClickedEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.TextsInARowLayout;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Implements SlidingMenu.OnOpenedListener so that onOpened runs whenever either side menu opens;
 * the listener is registered in initSlidingMenu.
 */
public class MainActivity extends BaseSlidingActivity implements SlidingMenu.OnOpenedListener {

	private static final String LOG_TAG = MainActivity.class.getSimpleName();

	/**
	 * Key for keeping the search phrase in InstanceStateHelper rather than in the Bundle;
	 * onSaveInstanceState writes it and initSavedInstanceState reads it back.
	 */
	private static final String STATE_KEY_SEARCH_PHRASE = "state_key_search_phrase";
	/**
	 * Flag key in InstanceStateHelper that stops the external registration browser from opening
	 * again once it has been shown.
	 */
	private static final String STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW = "state_key_did_open_external_login_web_view";

	/**
	 * Intent extra carrying a push message text; a non-empty value opens the news dialog from
	 * onCreate or onNewIntent.
	 */
	public static final String INTENT_KEY_PUSH_MESSAGE_NEWS = "intent_key_push_message_news";

	/**
	 * Request codes for startActivityForResult. onActivityResult shows a progress dialog for the
	 * help code and checks the articles slider code together with RESULT_CODE_SWITCH_TO_COVERS.
	 */
	public static final int REQUEST_CODE_OPEN_READER = 1001;
	public static final int REQUEST_CODE_SHOW_HELP = 1002;
	public static final int REQUEST_CODE_SHOW_ARTICLES_SLIDER = 1003;

	/**
	 * Together with REQUEST_CODE_SHOW_ARTICLES_SLIDER, this result makes onActivityResult switch
	 * from articles to the all-editions covers.
	 */
	public static final int RESULT_CODE_SWITCH_TO_COVERS = 100;

	/**
	 * Milliseconds for sliding the kiosk header back in; the slide out uses a fixed 500 instead.
	 */
	public static final int KIOSK_HEADER_ANIMATION_DURATION = 250;

	private SlidingMenu mSlidingMenu;

	private RelativeLayout mSearchInputContainer;
	private EditText mSearchInput;
	private IconView mSearchInputIcon;

	private LeftMenuFragment mLeftMenuFragment;
	private RightMenuFragment mRightMenuFragment;

	private View mLeftMenuIcon;
	private View mRightMenuIcon;
	private IconView mToggleArticlesIcon;

	private View mCancelIcon;
	private View mDeleteIcon;
	private View mPdfShareIcon;

	private View mFilterTitleContainer;
	private TextsInARowLayout mFilterTitleTextsRowLayout;

	private IconView mFilterIcon;
	private IconView mGoBackIcon;

	/**
	 * Fragment currently placed in the middle_menu_fragment container. Every instanceof check here
	 * reads it to decide which fragment-specific call to make, and only replaceMiddleFragment
	 * assigns it.
	 */
	private Fragment mMiddleFragment;

	/**
	 * When non-empty, getCurrentFilterMode reports SEARCH_RESULTS instead of the stack top;
	 * handleSearchClosed resets it to an empty string.
	 */
	private String mSearchPhrase;

	/**
	 * Reused for all toolbar and edit mode animations: the accelerating one for views leaving, the
	 * decelerating one for views arriving.
	 */
	private AccelerateInterpolator mAccelerationInterpolator;
	private DecelerateInterpolator mDecelerationInterpolator;

	/**
	 * Overlay with two buttons that lets the user choose between PDF sharing and deletion when
	 * both are enabled.
	 */
	private View mEditModeSelectionLayout;
	private View mPdfShareModeButton;
	private View mDeletionModeButton;

	/**
	 * Height of activity_main_container measured after its first layout; the header animations
	 * enlarge the container from this value and restore it afterwards.
	 */
	private int mMainContainerHeight;

	/**
	 * True while the kiosk header is slid out. It guards against starting the same animation twice
	 * and sets the header offset passed to new topics fragments.
	 */
	private boolean mIsKioskHeaderOut;

	/**
	 * Static, so the history of filter modes outlives a single activity instance. The top entry is
	 * the active mode, and each push and pop mirrors it to preferences.
	 */
	private static Stack<FilterMode> mFilterModeStack;

	/**
	 * Drops the shared stack. The next tryInitFilterModeStackIfNeeded rebuilds it with one entry:
	 * the mode from preferences, or ARTICLES when stories come first.
	 */
	public static void clearFilterModeStack() {
		if (mFilterModeStack != null) {
			mFilterModeStack = null;
		}
	}

	/**
	 * Parts of the order matter. The toolbar views must be found before the async filter-mode
	 * setup, whose callback also uses mLeftMenuFragment, which initLeftMenuFragment assigns
	 * further down. The search phrase is restored before initSearchInput writes it into the field.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The behind view required by the sliding activity base gets an empty layout; the menus
		// themselves are set in initSlidingMenu.
		setBehindContentView(R.layout.empty_middle_menu_fragment);

		// Pairs with the unbindService call in onDestroy.
		DownloadManager.instantiate();
		initRemoteConfig();
		initInterpolators();
		tryInitServerApiUrlsIfNeeded();
		initToolbarButtons();
		initEditModeSelectionLayout();
		initViewsDependingOnFilterModeIfNeededAsync();
		initSavedInstanceState();
		initSlidingMenu();
		initLeftMenuFragment();
		initRightMenuFragment();
		initSearchInput();
		initMainContainerHeight();
		showHelpIfNeeded();
		handleOpenReaderFromStackWidgetIfNeeded();
		applyBrandingSettings();
		handleShowLockScreenViewIfNeeded();
		handlePushNotificationIntent(getIntent());
	}

	private void initRemoteConfig() {
		final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// Developer mode stays off, so fetches are subject to the library's normal throttling.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
		remoteConfig.setConfigSettings(configSettings);
		// The XML defaults answer getBoolean whenever no fetched values have been activated.
		remoteConfig.setDefaults(R.xml.remote_config_defaults);
		remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				// Fetched values only take effect after activateFetched; after a failed fetch, the
				// defaults or values activated earlier are used.
				if (task.isSuccessful()) {
					remoteConfig.activateFetched();
				}
				// Runs after success and failure alike, so analytics is configured once the fetch
				// completes either way.
				handleAnalyticsTracking(remoteConfig);
			}
		});
	}

	private void handleAnalyticsTracking(FirebaseRemoteConfig remoteConfig) {
		// Either asks the user once, when remote config requests the dialog and it has not been
		// shown before, or applies the stored choice. The stored choice needs both the remote
		// switch and the local preference, so a remote analytics_enabled of false disables
		// tracking even if the user opted in.
		if (remoteConfig.getBoolean("show_analytics_opt_in_dialog") && !PreferencesHelper.didShowAnalyticsOptInDialog()) {
			showAnalyticsOptInDialog();
		} else {
			setAnalyticsTrackingEnabled(remoteConfig.getBoolean("analytics_enabled") && PreferencesHelper.isAnalyticsEnabled());
		}
	}

	private void showAnalyticsOptInDialog() {
		DialogHelper.showAlertDialog(this, R.string.alert_dialog_analytics_opt_in_title, R.string.alert_dialog_analytics_opt_in_message, R.string.alert_dialog_analytics_opt_in_positive_button, R.string.alert_dialog_analytics_opt_in_negative_button, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button enables tracking. The shown flag is saved in both
				// cases, so the dialog is not asked again.
				setAnalyticsTrackingEnabled(which == DialogInterface.BUTTON_POSITIVE);
				PreferencesHelper.setDidShowAnalyticsOptInDialog(true);
			}
		});
	}

	/**
	 * Applies the choice to both trackers and persists it; the open_application event is logged
	 * after the switch has been applied.
	 */
	private void setAnalyticsTrackingEnabled(boolean isEnabled) {
		FirebaseAnalyticsTracker.getInstance(this).setIsEnabled(isEnabled);
		AnalyticsHelper.setIsEnabled(isEnabled);
		PreferencesHelper.setIsAnalyticsEnabled(isEnabled);
		AnalyticsHelper.logEvent("open_application");
	}

	private void initInterpolators() {
		mAccelerationInterpolator = new AccelerateInterpolator();
		mDecelerationInterpolator = new DecelerateInterpolator();
	}

	/**
	 * A missing API setup is only logged, and onCreate goes on without server URLs.
	 */
	private void tryInitServerApiUrlsIfNeeded() {
		try {
			initServerApiUrlsIfNeeded();
		} catch (ApiNotInitializedException e) {
			DebugLogger.e(e.getMessage());
		}
	}

	private void initServerApiUrlsIfNeeded() throws ApiNotInitializedException {
		// Restores the URLs from preferences only when the holder has none set.
		if (!ServerUrlHolder.isApiUrlsSet()) {
			ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
		}
	}

	private void initToolbarButtons() {
		mLeftMenuIcon = findViewById(R.id.kiosk_toolbar_left_menu_icon);
		mRightMenuIcon = findViewById(R.id.kiosk_toolbar_right_menu_icon);
		mCancelIcon = findViewById(R.id.kiosk_toolbar_cancel_icon);
		mToggleArticlesIcon = (IconView) findViewById(R.id.kiosk_toolbar_toggle_articles_icon);
		mDeleteIcon = findViewById(R.id.kiosk_toolbar_delete_icon);
		mPdfShareIcon = findViewById(R.id.kiosk_toolbar_pdf_share_icon);

		// Visibility depends on preferences and branding, while position needs measured widths,
		// hence the two separate steps.
		initToolbarButtonsVisibility();
		initToolbarButtonsPosition();
	}

	private void initToolbarButtonsVisibility() {
		// INVISIBLE rather than GONE keeps each icon's layout space in the toolbar. This method
		// runs again after every successful profile update.
		mPdfShareIcon.setVisibility(PreferencesHelper.isPdfShareViaEmailEnabled() ? View.VISIBLE : View.INVISIBLE);
		mDeleteIcon.setVisibility(Branding.getBoolean("deletion_mode_enabled") ? View.VISIBLE : View.INVISIBLE);
		// The articles toggle appears only when stories are enabled and stories-only mode is not.
		mToggleArticlesIcon.setVisibility(Branding.getBoolean("stories_enabled") && !Branding.getBoolean("stories_only_enabled") ? View.VISIBLE : View.INVISIBLE);
	}

	private void initToolbarButtonsPosition() {
		// Widths are zero before layout, so the offsets are applied once mDeleteIcon has been laid
		// out.
		UiUtils.waitForLayoutPrepared(mDeleteIcon, new LayoutPreparedListener() {
			@Override
			public void onLayoutPrepared(View view) {
				// Parks the cancel icon one width to the left and the share and delete icons one
				// width to the right. showEditMode animates them to 0, and hideEditMode moves them
				// back to these positions.
				mCancelIcon.setTranslationX(-mCancelIcon.getWidth());
				mDeleteIcon.setTranslationX(mDeleteIcon.getWidth());
				mPdfShareIcon.setTranslationX(mPdfShareIcon.getWidth());
			}
		});
	}

	private void initEditModeSelectionLayout() {
		int iconTintColor = getResources().getColor(R.color.button_primary);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;

		mEditModeSelectionLayout = findViewById(R.id.activity_main_edit_mode_selection_layout);

		mPdfShareModeButton = findViewById(R.id.activity_main_pdf_share_mode_selection_button);
		mDeletionModeButton = findViewById(R.id.activity_main_deletion_mode_selection_button);

		UiUtils.setColor(mPdfShareModeButton, iconTintColor);
		UiUtils.setColor(mDeletionModeButton, iconTintColor);

		// Starts both buttons off to the sides by half the screen width, for example -540 and +540
		// px on a 1080 px screen; showEditModeSelectionLayout slides them to 0.
		mPdfShareModeButton.setTranslationX(-screenWidth / 2);
		mDeletionModeButton.setTranslationX(screenWidth / 2);
	}

	private void initViewsDependingOnFilterModeIfNeededAsync() {
		// The first filter mode is decided only after the database reports whether topics are
		// stored.
		AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Boolean areTopicsInDatabase) {
				// On a first start, or on the first start after the topics migration, an initial
				// mode is chosen and pushed. Otherwise the existing stack, or the mode stored in
				// preferences, is used as it is.
				if (!PreferencesHelper.wasAppOpenedBefore() || !PreferencesHelper.wasOpenedAfterTopicsMigration()) {
					// When the stack is empty this call already pushes the stored or stories mode,
					// so the initial mode below lands on top of it.
					tryInitFilterModeStackIfNeeded();

					FilterMode initialFilterMode = getInitialFilterMode(areTopicsInDatabase);
					pushFilterModeToStack(initialFilterMode);
					// Marks the migration as handled, so later starts take the else branch.
					PreferencesHelper.setWasOpenedAfterTopicsMigration();

					initViewDependingOnFilterMode();
				} else {
					initViewDependingOnFilterMode();
				}
			}
		});
	}

	/**
	 * Stories-first branding wins. Otherwise the choice is TOPICS when topics are stored and
	 * ALL_EDITIONS when none are.
	 */
	private FilterMode getInitialFilterMode(boolean areTopicsInDatabase) {
		FilterMode filterMode;

		if (shouldShowStoriesFirst()) {
			filterMode = FilterMode.ARTICLES;
		} else {
			filterMode = areTopicsInDatabase ? FilterMode.TOPICS : FilterMode.ALL_EDITIONS;
		}

		return filterMode;
	}

	private boolean shouldShowStoriesFirst() {
		return Branding.getBoolean("stories_enabled") && Branding.getBoolean("stories_first");
	}

	/**
	 * Rebuilds everything that depends on the current mode: filter icons, title, middle fragment
	 * and left menu check marks. The toggle icon then shows the issues icon while articles are
	 * visible and the articles icon otherwise.
	 */
	private void initViewDependingOnFilterMode() {
		tryInitFilterModeStackIfNeeded();
		initFilterIcons();
		initFilterTitleContainer();
		handleShowMiddleMenuFragment();
		mLeftMenuFragment.initButtonCheckMarkSelection();
		mLeftMenuFragment.refreshAsync();

		// Reads mMiddleFragment after handleShowMiddleMenuFragment, which for ARTICLES has already
		// assigned the new fragment by this point.
		int toggleArticlesIconResId = isArticlesFragmentVisible() ? R.string.icon_issues : R.string.icon_articles;
		mToggleArticlesIcon.setIcon(toggleArticlesIconResId);
	}

	private boolean isArticlesFragmentVisible() {
		return mMiddleFragment instanceof ArticlesFragment;
	}

	private void tryInitFilterModeStackIfNeeded() {
		// Rebuilds only when isCollectionEmpty reports the stack as empty, so an existing history
		// is kept.
		if (Utils.isCollectionEmpty(mFilterModeStack)) {
			tryInitFilterModeStack();
		}
	}

	private void tryInitFilterModeStack() {
		try {
			// The stack is created before the preference read. If that read throws, the stack
			// exists but stays empty, and getCurrentFilterMode falls back to ALL_EDITIONS.
			mFilterModeStack = new Stack<>();
			FilterMode initialFilterMode = shouldShowStoriesFirst() ? FilterMode.ARTICLES : PreferencesHelper.getCurrentFilterMode();
			pushFilterModeToStack(initialFilterMode);
		} catch (Exception e) {
			Log.w(LOG_TAG, " :: tryInitFilterModeStack :: " + e.getMessage());
		}
	}

	/**
	 * Every push is persisted as the current mode. Without a stack the call does nothing, and
	 * nothing is persisted either.
	 */
	private void pushFilterModeToStack(FilterMode filterMode) {
		if (mFilterModeStack != null) {
			mFilterModeStack.push(filterMode);
			PreferencesHelper.setCurrentFilterMode(filterMode);
		}
	}

	private void initFilterIcons() {
		mFilterIcon = (IconView) findViewById(R.id.kiosk_filter_icon);
		mGoBackIcon = (IconView) findViewById(R.id.kiosk_go_back_icon);
		updateFilterIconStateAsync();
	}

	/**
	 * The filter icon's activated state shows whether a filter is set in the database. The
	 * FilterApplied, FilterResetted and DeactivateFilterIcon events change it later.
	 */
	private void updateFilterIconStateAsync() {
		AsyncDatabaseHelper.isFilterSet(new AutomaticInvokerTaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Boolean isFilterSet) {
				mFilterIcon.setActivated(isFilterSet);
			}
		});
	}

	private void initFilterTitleContainer() {
		mFilterTitleContainer = findViewById(R.id.kiosk_filter_title_container);
		mFilterTitleTextsRowLayout = (TextsInARowLayout) findViewById(R.id.activity_main_filter_title_texts_in_row_layout);
		// handleSetFilterTitles later sets this background's alpha to 210 of 255.
		mFilterTitleContainer.setBackgroundColor(getResources().getColor(R.color.kiosk_filter_title_background));
		initFilterTitleText();
		handleGoBackIconVisibility();

	}

	/**
	 * TOPICS and ARTICLES show no title bar, and CATEGORY_SELECTION loads its category names
	 * asynchronously. SEARCH_RESULTS and any other mode leave the title untouched here.
	 */
	private void initFilterTitleText() {
		switch (getCurrentFilterMode()) {
			case ALL_EDITIONS:
				handleSetFilterTitle(R.string.button_text_all_editions);
				break;
			case DOWNLOADED:
				handleSetFilterTitle(R.string.button_text_downloaded_editions);
				break;
			case CATEGORY_SELECTION:
				handleSetFilterTitleOfCurrentCategorySelectionAsync();
				break;
			case BOOKMARKS:
				handleSetFilterTitle(R.string.button_text_bookmarks);
				break;
			case TOPICS:
				hideFilterTitleContainer();
				break;
			case ARTICLES:
				hideFilterTitleContainer();
				break;
			default:
				break;
		}
	}

	/**
	 * An empty stack means ALL_EDITIONS even when a phrase is set, because that check comes first.
	 * Otherwise a non-empty phrase overrides the stack top; for example, stack [TOPICS] with the
	 * phrase "news" gives SEARCH_RESULTS.
	 */
	private FilterMode getCurrentFilterMode() {
		if (Utils.isCollectionEmpty(mFilterModeStack)) {
			return FilterMode.ALL_EDITIONS;
		} else if (!TextUtils.isEmpty(mSearchPhrase)) {
			return FilterMode.SEARCH_RESULTS;
		}

		return mFilterModeStack.peek();
	}

	private void handleSetFilterTitle(int stringResId) {
		String filterText = getString(stringResId);
		handleSetFilterTitle(filterText);
	}

	private void handleSetFilterTitle(String filterTitleText) {
		List<String> filterTitles = new ArrayList<>();
		filterTitles.add(filterTitleText);
		handleSetFilterTitles(filterTitles);
	}

	/**
	 * Every title update goes through here, so alpha, the filter and back icons and the container
	 * position are refreshed together with the texts.
	 */
	private void handleSetFilterTitles(List<String> filterSubTitles) {
		// About 82 percent opaque (210 of 255).
		UiUtils.setBackgroundAlpha(mFilterTitleContainer, 210);
		handleFilterTitleButtonsVisibility();
		handleFilterTitleContainerPosition();
		// An empty list falls back to the all-editions label, for example a category selection
		// that holds no categories.
		setFilterTitlesOrDefault(filterSubTitles, getString(R.string.button_text_all_editions));
	}

	/**
	 * Only five modes change anything here; TOPICS and ARTICLES leave the views as they are.
	 * Search results show the title with both icons, while category and bookmark modes only reveal
	 * the filter icon.
	 */
	private void handleFilterTitleButtonsVisibility() {
		switch (getCurrentFilterMode()) {
			case SEARCH_RESULTS:
				showFilterTitleContainer();
				showFilterIcon();
				showGoBackIcon();
				break;
			case CATEGORY_SELECTION:
			case BOOKMARKS:
				showFilterIcon();
				break;
			// Unfiltered cover lists show the title but hide the filter and back icons.
			case ALL_EDITIONS:
			case DOWNLOADED:
				showFilterTitleContainer();
				hideFilterViews();
				break;

		}
	}

	private void showFilterIcon() {
		mFilterIcon.setVisibility(View.VISIBLE);
	}

	private void showFilterTitleContainer() {
		mFilterTitleContainer.setVisibility(View.VISIBLE);
	}

	private void showGoBackIcon() {
		mGoBackIcon.setVisibility(View.VISIBLE);
	}

	private boolean isTopicsFragmentVisible() {
		return mMiddleFragment instanceof TopicsFragment;
	}

	private void hideFilterViews() {
		hideFilterIcon();
		hideGoBackIcon();
	}

	private void hideFilterIcon() {
		mFilterIcon.setVisibility(View.GONE);
	}

	private void hideGoBackIcon() {
		mGoBackIcon.setVisibility(View.GONE);
	}

	private void handleFilterTitleContainerPosition() {
		if (!isCoversFragmentVisible()) {
			/*
				When changing from the covers view to a different view the filter title container
				has to be set to the default position at the top.
			 */
			mFilterTitleContainer.setTranslationY(0);
		}
	}

	private void setFilterTitlesOrDefault(List<String> filterTitles, String defaultTitle) {
		if (filterTitles.isEmpty()) {
			mFilterTitleTextsRowLayout.setTextInARow(defaultTitle);
		} else {
			mFilterTitleTextsRowLayout.setTextsInARow(filterTitles);
		}
	}

	/**
	 * The selection comes from the database, so the title changes in the callback, after this
	 * method has returned.
	 */
	private void handleSetFilterTitleOfCurrentCategorySelectionAsync() {
		AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
			@Override
			public void onTaskFinished(CategorySelection categorySelection) {
				handleSetFilterTitle(categorySelection);
			}
		});
	}

	/**
	 * The title shows one text for each selected category name, in list order.
	 */
	private void handleSetFilterTitle(CategorySelection categorySelection) {
		List<Category> selectedCategories = categorySelection.mCategories;
		List<String> categoryNames = new ArrayList<>();

		for (Category category : selectedCategories) {
			categoryNames.add(category.mName);
		}

		handleSetFilterTitles(categoryNames);
	}

	/**
	 * Maps the current mode to a middle fragment. Where they can, the mode handlers reuse a
	 * visible fragment of the right type instead of replacing it.
	 */
	private void handleShowMiddleMenuFragment() {
		switch (getCurrentFilterMode()) {
			case ALL_EDITIONS:
				handleShowAllCovers();
				break;
			case DOWNLOADED:
				handleShowDownloadedCovers();
				break;
			case CATEGORY_SELECTION:
				handleShowCoversOfCurrentCategorySelection();
				break;
			case BOOKMARKS:
				showBookmarksFragment();
				break;
			case TOPICS:
				handleShowTopicsOrCoversFragmentAsync();
				break;
			case ARTICLES:
				showArticlesFragment();
				break;
			case SEARCH_RESULTS:
				showSearchResultsFragment();
				break;
			default:
				break;
		}
	}

	/**
	 * TOPICS falls back to all covers when the database holds no topics.
	 */
	private void handleShowTopicsOrCoversFragmentAsync() {
		AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Boolean areTopicsInDatabase) {
				handleShowTopicsOrCoversFragment(areTopicsInDatabase);
			}
		});
	}

	private void handleShowTopicsOrCoversFragment(boolean areTopicsInDatabase) {
		if (areTopicsInDatabase) {
			handleShowTopicsFragment();
		} else {
			handleShowAllCovers();
		}
	}

	private void handleShowTopicsFragment() {
		// A visible topics fragment is refreshed in place rather than recreated.
		if (mMiddleFragment instanceof TopicsFragment) {
			((TopicsFragment) mMiddleFragment).refresh();
		} else {
			showTopicsFragment();
		}
	}

	private void showTopicsFragment() {
		// The fragment gets the header height as its offset while the header is shown, and 0 while
		// the header is slid out.
		int kioskHeaderHeight = mIsKioskHeaderOut ? 0 : getKioskHeaderHeight();
		Fragment topicsFragment = TopicsFragment.instantiateWithParams(this, kioskHeaderHeight);
		tryReplaceMiddleFragment(topicsFragment);
	}

	/**
	 * Transaction errors are only logged. mMiddleFragment then keeps the previous fragment,
	 * because replaceMiddleFragment assigns it only after the commit call.
	 */
	private void tryReplaceMiddleFragment(Fragment fragment) {
		try {
			replaceMiddleFragment(fragment);
		} catch (Exception e) {
			Log.w(LOG_TAG, ":: tryReplaceMiddleFragment ::" + e.getMessage());
		}
	}

	private void replaceMiddleFragment(Fragment middleFragment) {
		replaceFragment(R.id.middle_menu_fragment, middleFragment);
		mMiddleFragment = middleFragment;
	}

	private void replaceFragment(int frameLayoutId, Fragment fragment) {
		// commit schedules the transaction, so the new fragment is attached later even though
		// mMiddleFragment already points to it.
		getSupportFragmentManager().beginTransaction().replace(frameLayoutId, fragment).commit();
	}

	/**
	 * Returns 0 before the header has been laid out.
	 */
	private int getKioskHeaderHeight() {
		View kioskHeader = findViewById(R.id.kiosk_header_container);
		return kioskHeader.getHeight();
	}

	/**
	 * A visible covers fragment only switches its content to the current mode. Otherwise a new one
	 * is created with the mode name as its argument.
	 */
	private void handleShowAllCovers() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).showAllCovers(getCurrentFilterMode());
		} else {
			showCoversFragment();
		}
	}

	private void showCoversFragment() {
		tryReplaceMiddleFragment(CoversFragment.instantiateWithArgs(this, getCurrentFilterMode().name()));
	}

	private void handleShowCoversOfCurrentCategorySelection() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).showCoversOfCurrentCategorySelectionAsync();
		} else {
			showCoversFragment();
		}
	}

	private void handleShowDownloadedCovers() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).showDownloadedCovers();
		} else {
			showCoversFragment();
		}
	}

	/**
	 * Bookmarks that are already visible are left as they are.
	 */
	private void showBookmarksFragment() {
		if (!isBookmarksFragmentVisible()) {
			tryReplaceMiddleFragment(BookmarksFragment.instantiateDefault(this));
		}
	}

	private boolean isBookmarksFragmentVisible() {
		return mMiddleFragment instanceof BookmarksFragment;
	}

	/**
	 * Used for the filter overlay, which is added on top of the middle fragment instead of
	 * replacing it and is never stored in mMiddleFragment.
	 */
	private void tryAddFragmentToMiddleMenuFragment(Fragment fragment) {
		try {
			addFragment(R.id.middle_menu_fragment, fragment);
		} catch (Exception e) {
			Log.w(LOG_TAG, ":: tryAddFragmentToMiddleMenuFragment  ::" + e.getMessage());
		}
	}

	private void addFragment(int frameLayoutId, Fragment fragment) {
		// The back stack entry, named after the fragment class, lets the default back handling in
		// super.onBackPressed remove the overlay.
		getSupportFragmentManager().beginTransaction().add(frameLayoutId, fragment).addToBackStack(fragment.getClass().getName()).commit();
	}

	/**
	 * The fragment is created with the current mode name, which is SEARCH_RESULTS while a phrase
	 * is set, and with the phrase. A visible one is kept; doSearch reruns the query on it instead.
	 */
	private void showSearchResultsFragment() {
		if (!isSearchResultsFragmentVisible()) {
			tryReplaceMiddleFragment(SearchResultsFragment.instantiateWithSearchPhrase(this, getCurrentFilterMode().name(), mSearchPhrase));
		}
	}

	private boolean isSearchResultsFragmentVisible() {
		return mMiddleFragment instanceof SearchResultsFragment;
	}

	/**
	 * Restores the phrase from the InstanceStateHelper singleton, not from the Bundle passed to
	 * onCreate.
	 */
	private void initSavedInstanceState() {
		InstanceStateHelper instanceStateHelper = InstanceStateHelper.getInstance();
		mSearchPhrase = instanceStateHelper.getString(STATE_KEY_SEARCH_PHRASE);
	}

	private void initSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		setMenuModeByBranding();
		// The offset is the part of the main view that stays visible while a menu is open.
		mSlidingMenu.setBehindOffset(calcSlidingMenuOffset());
		mSlidingMenu.setMenu(R.layout.left_menu_layout);
		mSlidingMenu.setSecondaryMenu(R.layout.right_menu_layout);
		mSlidingMenu.setFadeDegree(.35f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadowright);
		mSlidingMenu.setShadowWidth(15);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setOnOpenedListener(this);
	}

	private void setMenuModeByBranding() {
		// With the filter menu enabled, both sides slide. Otherwise only the right menu exists,
		// and applyBrandingSettings hides the left icon based on the same flag.
		if (Branding.getBoolean("filter_menu_enabled")) {
			mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		} else {
			mSlidingMenu.setMode(SlidingMenu.RIGHT);
		}
	}

	/**
	 * Subtracts the slidingmenu_offset dimension from the screen width. For example, 1080 px minus
	 * 300 px gives an offset of 780, which leaves the menu 300 px wide.
	 */
	private int calcSlidingMenuOffset() {
		Resources resources = getResources();
		int screenWidth = resources.getDisplayMetrics().widthPixels;
		float enabledMenuWidth = resources.getDimension(R.dimen.slidingmenu_offset);
		return (int) (screenWidth - enabledMenuWidth);
	}

	private void initLeftMenuFragment() {
		// Looks up the menu fragments declared in the layouts. The left one must be assigned
		// before any initViewDependingOnFilterMode callback uses it.
		mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
	}

	private void initRightMenuFragment() {
		mRightMenuFragment = (RightMenuFragment) getSupportFragmentManager().findFragmentById(R.id.right_menu_fragment);
	}

	private void initSearchInput() {
		mSearchInputContainer = (RelativeLayout) findViewById(R.id.search_field_container);
		// When search is disabled, or in stories-only mode, the field is removed from the layout
		// (GONE), not just made invisible.
		mSearchInputContainer.setVisibility(Branding.getBoolean("search_enabled") && !Branding.getBoolean("stories_only_enabled") ? View.VISIBLE : View.GONE);
		mSearchInputIcon = (IconView) findViewById(R.id.kiosk_toolbar_search_icon);
		mSearchInput = (EditText) findViewById(R.id.kiosk_toolbar_search_input);
		mSearchInput.setText(mSearchPhrase);

		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; returning true consumes that
				// action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mSearchPhrase = mSearchInput.getText().toString();
					handleSearchPhrase();
					return true;
				} else {
					return false;
				}
			}
		});

		mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mSearchInputIcon.setSelected(hasFocus);

				// Focusing the field first ends any covers or bookmarks edit mode.
				if (hasFocus) {
					disableEditModeInMiddleFragment();
				}
			}
		});

		// The field starts without focus; onResume also moves focus to the toolbar.
		mSearchInput.clearFocus();
	}

	/**
	 * Only covers and bookmarks support edit mode; other middle fragments are ignored.
	 */
	private void disableEditModeInMiddleFragment() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).disableEditMode();
		} else if (mMiddleFragment instanceof BookmarksFragment) {
			((BookmarksFragment) mMiddleFragment).disableEditMode();
		}
	}

	private boolean isCoversFragmentVisible() {
		return mMiddleFragment instanceof CoversFragment;
	}

	private void initMainContainerHeight() {
		View mainContainer = findViewById(R.id.activity_main_container);
		// Measured after layout, because getHeight returns 0 before it.
		UiUtils.waitForLayoutPrepared(mainContainer, new LayoutPreparedListener() {
			@Override
			public void onLayoutPrepared(View view) {
				mMainContainerHeight = view.getHeight();
			}
		});
	}

	private void showHelpIfNeeded() {
		// Help is shown only on the first start and only when help is enabled. The opened-before
		// flag is set here, inside that branch.
		if (!PreferencesHelper.wasAppOpenedBefore() && Branding.getBoolean("help_enabled")) {
			// Started for a result, so that onActivityResult shows the progress dialog once help
			// closes.
			startActivityForResult(new Intent(this, HelpKioskActivity.class), REQUEST_CODE_SHOW_HELP);
			PreferencesHelper.setAppWasOpenedBefore();
		}
	}

	private void handleOpenReaderFromStackWidgetIfNeeded() {
		Intent intent = getIntent();

		if (intent != null) {
			handleOpenReaderFromStackWidget(intent);
		}
	}

	private void handleOpenReaderFromStackWidget(Intent intent) {
		// -1 means the widget extra is absent. Any other id opens that edition in the reader for a
		// result.
		long editionId = intent.getLongExtra("com.zaltafen.client.stackwidget.EXTRA_EDITION_ID", -1L);

		if (editionId != -1L) {
			ActivityLauncher.launchReaderActivityForResultAsync(this, editionId, REQUEST_CODE_OPEN_READER);
		}
	}

	private void handleShowLockScreenViewIfNeeded() {
		// Also called from onRestart, so the check repeats whenever the user comes back to the
		// activity.
		if (isFreeReadingTimeOver()) {
			handleShowLockScreenView();
		}
	}

	private boolean isFreeReadingTimeOver() {
		// The screen locks only when free reading is enabled by branding and no time is left, for
		// example 0 or negative millis.
		return Branding.getBoolean("free_reading_enabled") && PreferencesHelper.getFreeReadingMillisLeft() <= 0;
	}

	private void handleShowLockScreenView() {
		LocationHelper locationHelper = LocationHelper.getInstance();

		// With a location available, the server is first asked about a place at it; without one,
		// the lock screen opens directly.
		if (locationHelper.isLocationAvailable()) {
			trySendCheckPlaceAtLocationRequest();
		} else {
			launchLockScreenActivity();
		}
	}

	private void trySendCheckPlaceAtLocationRequest() {
		try {
			sendCheckPlaceAtLocationRequest();
		} catch (ApiNotInitializedException e) {
			// A missing API setup is only logged, so in that case no lock screen is launched.
			Log.e(LOG_TAG, " :: trySendCheckPlaceAtLocationRequest :: ", e);
		}
	}

	private void sendCheckPlaceAtLocationRequest() throws ApiNotInitializedException {
		ServerHelper.sendCheckPlaceAtLocationRequest(new RequestListener<Reader>() {
			@Override
			public void onResponse(Reader response, int tag) {
				tryHandleConnectedToPlace(response);
			}

			@Override
			public void onResponseFailed(Exception exception) {
				launchLockScreenActivity();
			}
		});
	}

	/**
	 * A parsed place starts the location observer service. Any parsing or start failure falls back
	 * to the lock screen, and so does a failed request.
	 */
	private void tryHandleConnectedToPlace(Reader reader) {
		try {
			ServiceLauncher.startLocationObserverService(this, GsonHelper.parsePlaceFromJson(reader));
		} catch (Exception e) {
			launchLockScreenActivity();
		}
	}

	private void launchLockScreenActivity() {
		ActivityLauncher.launchLockScreenActivity(this);
	}

	private void applyBrandingSettings() {
		setVisibility(findViewById(R.id.kiosk_toolbar_left_menu_icon), Branding.getVisibilityForBoolean("filter_menu_enabled"));
	}

	private void setVisibility(View view, int visibility) {
		view.setVisibility(visibility);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Bus events reach this activity only between onResume and onPause.
		tryUnregisterEventBus();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Checks the remaining free reading time again when a stopped activity comes back.
		handleShowLockScreenViewIfNeeded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tryRegisterEventBus();
		// Hides the keyboard and moves focus away from the search field.
		dismissKeyboard();
		showReviewDialogIfTimePassed();
		handleRequestProfileUpdate();
	}

	private void dismissKeyboard() {
		UiUtils.dismissKeyboard(this, mSearchInput);
		removeSearchInputFocus();
	}

	private void removeSearchInputFocus() {
		// Requesting focus on the toolbar container takes it away from the search input.
		findViewById(R.id.kiosk_toolbar_container).requestFocus();
	}

	private void showReviewDialogIfTimePassed() {
		// The first run stores now plus one interval, and the check below adds another interval.
		// So the first dialog comes after about two intervals: with a 7-day interval, the stored
		// time is day 7 and the dialog appears after day 14. Later asks wait one interval from the
		// last ask, and they require that the app is not yet reviewed and the kiosk is not
		// stories-only.
		if (PreferencesHelper.getLastReviewAskTime() == 0) {
			PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() + Utils.getReviewIntervalInMilliSec());
		} else if (!PreferencesHelper.isAppReviewed() && PreferencesHelper.getLastReviewAskTime() + Utils.getReviewIntervalInMilliSec() < System.currentTimeMillis() && !Branding.getBoolean("stories_only_enabled")) {
			showReviewDialog();
			PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis());
		}
	}

	private void showReviewDialog() {
		ActivityLauncher.launchReviewDialog(this);
	}

	private void handleRequestProfileUpdate() {
		// Without an auth token no profile can be fetched, so the user is offered account creation
		// or the system settings.
		if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
			showRetryDialogIfNotInitialised();
		} else {
			requestProfileUpdateAsyncIfNetwork();
		}
	}

	private void showRetryDialogIfNotInitialised() {
		// Shows the dialog as well when the API URLs are missing.
		if (TextUtils.isEmpty(PreferencesHelper.getAuthToken()) || PreferencesHelper.getApiUrls() == null) {
			DialogHelper.showAlertDialog(this, R.string.alert_dialog_not_initialised_app_title, R.string.alert_dialog_not_initialised_app_message, R.string.retry, R.string.settings, false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleDialogOnClick(which);
				}
			});
		}
	}

	private void handleDialogOnClick(int which) {
		// The positive button retries account creation behind a progress dialog. The negative
		// button opens the system settings screen.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			AccountHelper.handleCreateAccountRequest(this, createAccountCreationListener());
			ProgressDialogHelper.show(this, false);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}

	private AccountCreationListener createAccountCreationListener() {
		return new AccountCreationListener() {
			@Override
			public void onAccountCreatedOrUpdated() {
				// On success the progress dialog closes and the profile is fetched. On failure the
				// retry dialog appears again, so the user stays in this loop until creation
				// succeeds or they leave for settings.
				ProgressDialogHelper.dismiss();
				requestProfileUpdateAsyncIfNetwork();
			}

			@Override
			public void onAccountCreationFailed() {
				ProgressDialogHelper.dismiss();
				showRetryDialogIfNotInitialised();
			}
		};
	}

	/**
	 * Nothing is requested offline; the next onResume tries again.
	 */
	private void requestProfileUpdateAsyncIfNetwork() {
		if (NetworkHelper.isNetworkAvailable()) {
			requestProfileUpdateAsync();
		}
	}

	/**
	 * The topic count is taken before the update, so the listener can compare it with the count
	 * afterwards.
	 */
	private void requestProfileUpdateAsync() {
		showProgressDialogIfNeededAsync();

		AsyncDatabaseHelper.getTopicsCount(new AutomaticInvokerTaskListener<Long>() {
			@Override
			public void onTaskFinished(Long topicsCountBeforeUpdate) {
				new ProfileUpdater(createProfileUpdateListener(topicsCountBeforeUpdate)).requestUpdate();
			}
		});
	}

	private void showProgressDialogIfNeededAsync() {
		AsyncDatabaseHelper.areCoversOrTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Boolean areCoversOrTopicsInDatabase) {
				// A progress dialog is shown only when the kiosk has nothing to display yet. With
				// covers or topics stored, the update runs silently.
				if (!areCoversOrTopicsInDatabase) {
					showProgressDialog();
				}
			}
		});
	}

	/**
	 * Every outcome except onJsonParsed dismisses the progress dialog. A successful update also
	 * refreshes toolbar buttons, promotions, places, the filter stack and articles.
	 */
	private UpdateListener<Profile> createProfileUpdateListener(final long topicsCountBeforeUpdate) {
		return new UpdateListener<Profile>() {
			@Override
			public void onDatabaseUpdated(Profile profile) {
				dismissProgressDialog();
				initToolbarButtonsVisibility();
				requestPromotionElementsUpdate();
				requestPlacesUpdate();
				setUpKioskAccordingToTopicsCountsIfNeeded(topicsCountBeforeUpdate);
				reloadArticlesIfNeeded();
			}

			@Override
			public void onDatabaseUpdateFailed() {
				dismissProgressDialog();
				Toaster.toastLong(R.string.toast_error_profile_persisting_failed);
			}

			@Override
			public void onJsonParsed(Profile profile) {}

			@Override
			public void onResponseFailed(String errorMessage) {
				dismissProgressDialog();
				Toaster.toastLong(R.string.toast_error_fetching_profile_failed, errorMessage);
			}

			@Override
			public void onNothingDidChange() {
				dismissProgressDialog();
				handleShowMiddleMenuFragment();
			}
		};
	}

	private void setUpKioskAccordingToTopicsCountsIfNeeded(long topicsCountBeforeUpdate) {
		// Stories-first kiosks only refresh the category list, and their stack is never adjusted
		// by topic counts.
		if (Branding.getBoolean("stories_first")) {
			mLeftMenuFragment.refreshCategoryListViewIfNeeded();
		} else {
			setUpKioskAccordingToTopicsCounts(topicsCountBeforeUpdate);
		}
	}

	private void setUpKioskAccordingToTopicsCounts(final long topicsCountBeforeUpdate) {
		// Counts the topics again after persisting and compares the result with the earlier count
		// before rebuilding the kiosk.
		AsyncDatabaseHelper.getTopicsCount(new AutomaticInvokerTaskListener<Long>() {
			@Override
			public void onTaskFinished(Long topicsCountAfterUpdate) {
				adaptFilterModeStackAccordingToTopicsCounts(topicsCountBeforeUpdate, topicsCountAfterUpdate);
				setUpKiosk();
			}
		});
	}

	private void adaptFilterModeStackAccordingToTopicsCounts(long topicsCountBeforeUpdate, long topicsCountAfterUpdate) {
		// When topics first arrive (0 before, more than 0 after), TOPICS is pushed. When no topics
		// are left, a TOPICS top entry is popped.
		if (topicsCountBeforeUpdate == 0 && topicsCountAfterUpdate > 0) {
			// For example, counts 0 then 5 make TOPICS the mode that setUpKiosk shows; counts 3
			// then 0, with TOPICS on top, return to the mode below it.
			pushFilterModeToStack(FilterMode.TOPICS);
		} else if (topicsCountAfterUpdate == 0 && getCurrentFilterMode() == FilterMode.TOPICS) {
			popFilterModeFromStack();
		}
	}

	private void requestPromotionElementsUpdate() {
		// The results only refresh a visible covers or topics fragment; failures are shown as
		// toasts.
		new PromotionElementsUpdater(createPromotionElementsUpdateListener()).requestUpdate();
	}

	private UpdateListener<PromotionsContainer> createPromotionElementsUpdateListener() {
		return new UpdateListener<PromotionsContainer>() {
			@Override
			public void onDatabaseUpdated(PromotionsContainer response) {
				refreshPromotionDataIfNeeded();
			}

			@Override
			public void onDatabaseUpdateFailed() {
				Toaster.toastLong(R.string.toast_error_promotions_persisting_failed);
			}

			@Override
			public void onJsonParsed(PromotionsContainer container) {}

			@Override
			public void onNothingDidChange() {}

			@Override
			public void onResponseFailed(String errorMessage) {
				Toaster.toastLong(R.string.toast_error_fetching_promotions_failed, errorMessage);
			}
		};
	}

	private void refreshPromotionDataIfNeeded() {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).refreshPromotionDataIfNeeded();
		} else if (isTopicsFragmentVisible()) {
			((TopicsFragment) mMiddleFragment).refreshPromotionDataIfNeeded();
		}
	}

	private void requestPlacesUpdate() {
		// No listener is passed, so this activity does not handle the outcome.
		new PlacesUpdater(null).requestUpdate();
	}

	/**
	 * Rebuilds the mode-dependent views first, then imprint visibility, then possibly the external
	 * registration page.
	 */
	private void setUpKiosk() {
		initViewDependingOnFilterMode();
		mRightMenuFragment.handleImprintButtonVisibility();
		showExternalLoginWebViewIfNeeded();
	}

	private void showExternalLoginWebViewIfNeeded() {
		if (shouldShowExternalLoginWebView()) {
			// The flag stored right after opening keeps shouldShowExternalLoginWebView false from
			// then on.
			Utils.openInternalBrowser(this, Branding.getExternalRegistrationEndpointUrl());
			InstanceStateHelper.getInstance().putBoolean(STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW, true);
		}
	}

	private boolean shouldShowExternalLoginWebView() {
		// All three must hold: external registration is enabled, nobody is logged in, and the page
		// has not been opened yet.
		return Branding.getBoolean("external_registration_enabled") && !PreferencesHelper.isUserLoggedIn() && !InstanceStateHelper.getInstance().getBoolean(STATE_KEY_DID_OPEN_EXTERNAL_LOGIN_WEB_VIEW);
	}

	private void reloadArticlesIfNeeded() {
		// The fragment reloads its articles only when it judges itself empty.
		if (isArticlesFragmentVisible()) {
			((ArticlesFragment) mMiddleFragment).reloadArticlesIfEmpty();
		}
	}

	/**
	 * Back unwinds in layers. It ends edit mode first, then hides the edit mode chooser, then
	 * steps back through the filter history or the search, and only then falls to the default
	 * behaviour.
	 */
	@Override
	public void onBackPressed() {

		if (isInEditMode()) {
			disableEditModeInMiddleFragment();
		} else if (mEditModeSelectionLayout.getVisibility() == View.VISIBLE) {
			hideEditModeSelectionLayout();
		} else if ((mFilterModeStack != null && mFilterModeStack.size() > 1) || getCurrentFilterMode() == FilterMode.SEARCH_RESULTS) {
			handleGoBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Asks covers or bookmarks; any other middle fragment counts as not in edit mode.
	 */
	private boolean isInEditMode() {
		if (isCoversFragmentVisible()) {
			return ((CoversFragment) mMiddleFragment).isInEditMode();
		} else if (mMiddleFragment instanceof BookmarksFragment) {
			return ((BookmarksFragment) mMiddleFragment).isInEditMode();
		}

		return false;
	}

	private void handlePushNotificationIntent(Intent intent) {
		// A missing or empty message is ignored.
		String message = intent.getStringExtra(INTENT_KEY_PUSH_MESSAGE_NEWS);

		if (!TextUtils.isEmpty(message)) {
			openNewsDialog(message);
			// The extra is removed from getIntent(), the activity's current intent, so a later
			// read of that intent finds no message.
			getIntent().removeExtra(INTENT_KEY_PUSH_MESSAGE_NEWS);
		}
	}

	private void openNewsDialog(String message) {
		DialogHelper.showSingleAlertDialog(this, R.string.push_title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Push intents that arrive while the activity exists are handled the same way as the
		// launch intent.
		handlePushNotificationIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The order is: progress after help, purchase results, the articles-to-covers switch, then
		// forwarding. The middle fragment receives every result, including those handled here.
		showProgressDialogIfNeeded(requestCode);

		// Only the Google billing helper processes purchase results; a missing API setup is shown
		// as a toast.
		tryHandleGooglePurchaseIntent(requestCode, resultCode, data);
		switchFromArticlesToAllEditionsFragmentIfNeeded(requestCode, resultCode);

		if (mMiddleFragment != null) {
			mMiddleFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showProgressDialogIfNeeded(int requestCode) {
		if (requestCode == MainActivity.REQUEST_CODE_SHOW_HELP) {
			showProgressDialog();
		}
	}

	private void tryHandleGooglePurchaseIntent(int requestCode, int resultCode, Intent data) {
		try {
			handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
		} catch (ApiNotInitializedException e) {
			Toaster.toastLong(e.getMessage());
		}
	}

	private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) throws ApiNotInitializedException {
		InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();

		if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
			((GoogleInAppBillingHelper) inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
		}
	}

	private void switchFromArticlesToAllEditionsFragmentIfNeeded(int requestCode, int resultCode) {
		if (requestCode == REQUEST_CODE_SHOW_ARTICLES_SLIDER && resultCode == RESULT_CODE_SWITCH_TO_COVERS) {
			switchFromArticlesToAllEditionsFragment();
		}
	}

	/**
	 * Click handler for the back icon in the filter title.
	 */
	public void onClickGoBack(View view) {
		handleGoBack();
	}

	/**
	 * Undoes one step: it clears the search or pops one mode, shows the matching fragment and
	 * rebuilds the title. It also closes the categories list unless category selection is now the
	 * current mode.
	 */
	private void handleGoBack() {
		popFilterModeOrHandleSearchClosed();
		handleShowMiddleMenuFragment();
		// The title is hidden first; updateFilterTitleContainer then shows it again, through the
		// title handlers, for modes that have a title.
		hideFilterTitleContainer();
		updateFilterTitleContainer();
		closeCategoriesListViewIfNeeded();
		mLeftMenuFragment.initButtonCheckMarkSelection();
	}

	private void popFilterModeOrHandleSearchClosed() {
		// While search results are visible, clearing the phrase is enough: the stack top becomes
		// the current mode again without a pop.
		if (this.isSearchResultsFragmentVisible()) {
			handleSearchClosed();
		} else {
			popFilterModeFromStack();
		}
	}

	private void popFilterModeFromStack() {
		// After the pop, the new top, if there is one, is persisted as the current mode. An
		// emptied stack leaves the preference at its earlier value.
		mFilterModeStack.pop();
		handlePersistFilterMode();
	}

	private void handlePersistFilterMode() {
		if (!Utils.isCollectionEmpty(mFilterModeStack)) {
			PreferencesHelper.setCurrentFilterMode(mFilterModeStack.peek());
		}
	}

	private void updateFilterTitleContainer() {
		// Topics never show the title bar.
		if (getCurrentFilterMode() == FilterMode.TOPICS) {
			hideFilterTitleContainer();
		} else {
			initFilterTitleText();
			handleGoBackIconVisibility();
		}
	}

	private void hideFilterTitleContainer() {
		mFilterTitleContainer.setVisibility(View.GONE);
	}

	private void handleSearchClosed() {
		// The phrase becomes an empty string, so getCurrentFilterMode no longer reports
		// SEARCH_RESULTS.
		mSearchInput.setText("");
		mSearchInput.clearFocus();
		mSearchPhrase = "";
	}

	private void handleGoBackIconVisibility() {
		// The back icon is shown only when the entry below the top is TOPICS. For example, stack
		// [ALL_EDITIONS, TOPICS, CATEGORY_SELECTION] has TOPICS at index 1 of 3, so going back
		// returns to topics.
		if (mFilterModeStack != null && mFilterModeStack.size() > 1 && mFilterModeStack.get(mFilterModeStack.size() - 2) == FilterMode.TOPICS) {
			showGoBackIcon();
		} else {
			hideGoBackIcon();
		}
	}

	private void closeCategoriesListViewIfNeeded() {
		if (getCurrentFilterMode() != FilterMode.CATEGORY_SELECTION) {
			mLeftMenuFragment.closeCategoriesListView();
		}
	}

	public void onClickLeftMenuIcon(View view) {
		mSlidingMenu.showMenu(true);
		AnalyticsHelper.logEvent("kiosk_show_filter_navigation");
	}

	/**
	 * Each switch pushes a new mode, so back navigation returns to the previous mode instead of
	 * toggling.
	 */
	public void onClickToggleArticlesIcon(View view) {
		if (isArticlesFragmentVisible()) {
			switchFromArticlesToAllEditionsFragment();
		} else {
			switchFromAllEditionsToArticlesFragment();
		}
	}

	/**
	 * Also called from onActivityResult when the articles slider asks to switch to covers. It
	 * always creates a new covers fragment and hides the left menu sections that the articles view
	 * shows.
	 */
	private void switchFromArticlesToAllEditionsFragment() {
		mToggleArticlesIcon.setIcon(R.string.icon_articles);
		pushFilterModeToStack(FilterMode.ALL_EDITIONS);
		showCoversFragment();
		handleSetFilterTitle(R.string.button_text_all_editions);
		showFilterTitleContainer();
		mLeftMenuFragment.closeCategoriesListView();
		mLeftMenuFragment.hideSections();
		mLeftMenuFragment.initButtonCheckMarkSelection();
	}

	private void switchFromAllEditionsToArticlesFragment() {
		mToggleArticlesIcon.setIcon(R.string.icon_issues);
		pushFilterModeToStack(FilterMode.ARTICLES);
		showArticlesFragment();
		hideFilterTitleContainer();
		mLeftMenuFragment.showSections();
	}

	private void showArticlesFragment() {
		if (!isArticlesFragmentVisible()) {
			tryReplaceMiddleFragment(ArticlesFragment.instantiateDefault(this));
		}
	}

	public void onClickRightMenuIcon(View view) {
		mSlidingMenu.showSecondaryMenu(true);
		AnalyticsHelper.logEvent("kiosk_show_user_navigation");
	}

	public void onClickCancelIcon(View view) {
		disableEditModeInMiddleFragment();
	}

	public void onClickSharePdfIcon(View view) {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).shareSelectedCoverPdfs();
		}
	}

	public void onClickDeleteIcon(View view) {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).handleDeleteSelectedCoversAsync();
		}
	}

	public void onClickEditModeSelectionBackground(View v) {
		hideEditModeSelectionLayout();
	}

	/**
	 * The buttons slide half a screen out to each side while the background fades after 200 ms.
	 * When the fade ends, the layout is set GONE so it no longer receives touches.
	 */
	private void hideEditModeSelectionLayout() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;

		mPdfShareModeButton.animate().translationX(-screenWidth / 2).setStartDelay(0).setInterpolator(mAccelerationInterpolator);
		mDeletionModeButton.animate().translationX(screenWidth / 2).setStartDelay(0).setInterpolator(mAccelerationInterpolator);
		mEditModeSelectionLayout.animate().alpha(0).setStartDelay(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mEditModeSelectionLayout.setVisibility(View.GONE);
			}
		});
	}

	public void onClickPdfShareModeSelected(View v) {
		// The mode is entered first, and the chooser is hidden afterwards.
		showEditMode(EditMode.PDF_SHARING);
		hideEditModeSelectionLayout();
	}

	/**
	 * Enables edit mode in the middle fragment and swaps the toolbar. The menu and toggle icons
	 * slide out, the cancel icon and the chosen action icon slide in, and the search field fades
	 * to invisible.
	 */
	private void showEditMode(EditMode editMode) {
		enableEditModeInMiddleFragment(editMode);
		animateApplyEditModeIcon(editMode);

		mLeftMenuIcon.animate().translationX(-mLeftMenuIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
		// Moves left by its own width plus the left menu icon's width, for example 48 + 48 = 96
		// px.
		mToggleArticlesIcon.animate().translationX(-mToggleArticlesIcon.getWidth() - mLeftMenuIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
		mRightMenuIcon.animate().translationX(mRightMenuIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
		mCancelIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);

		// This listener stays on the view's animator, so hideEditMode sets it to null before
		// fading the container back in.
		mSearchInputContainer.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mSearchInputContainer.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void enableEditModeInMiddleFragment(EditMode editMode) {
		if (isCoversFragmentVisible()) {
			((CoversFragment) mMiddleFragment).enableEditMode(editMode);
		} else if (mMiddleFragment instanceof BookmarksFragment) {
			((BookmarksFragment) mMiddleFragment).enableEditMode();
		}
	}

	private void animateApplyEditModeIcon(EditMode editMode) {
		if (editMode == EditMode.PDF_SHARING) {
			// Only the chosen action icon slides in; the other stays parked off screen.
			mPdfShareIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);
		} else {
			mDeleteIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);
		}
	}

	public void onClickDeletionModeSelected(View v) {
		showEditMode(EditMode.DELETION);
		hideEditModeSelectionLayout();
	}

	/**
	 * Reads the phrase from the field, leaves edit mode, then checks the phrase and searches.
	 */
	public void onClickSearchIcon(View view) {
		initSearchPhrase();
		disableEditModeInMiddleFragment();
		handleSearchPhrase();
	}

	private void initSearchPhrase() {
		mSearchPhrase = ((EditText) findViewById(R.id.kiosk_toolbar_search_input)).getText().toString();
	}

	private void handleSearchPhrase() {
		// More than two characters are required: "abc" starts a search, while "ab" only shows a
		// toast.
		boolean isSearchPhraseValid = mSearchPhrase.length() > 2;

		if (isSearchPhraseValid) {
			closeFilterOverlayIfNeeded();
			handleShowSearchResultsFragment();
			// An empty string makes a one-item list, so the title row shows empty text rather than
			// the all-editions default until onSearchFinished sets the result count.
			handleSetFilterTitle("");
		} else {
			Toaster.toastLong(R.string.toast_search_phrase_not_valid);
		}

		// The keyboard closes whether or not the phrase was valid.
		dismissKeyboard();
	}

	private void closeFilterOverlayIfNeeded() {
		if (isFilterOverlayFragmentVisible()) {
			// Closing is requested through the bus, and the overlay removes itself in response.
			EventBusProvider.getInstance().post(new CloseFilterOverlayEvent());
		}
	}

	private boolean isFilterOverlayFragmentVisible() {
		return UiUtils.isFilterOverlayFragmentVisible(getSupportFragmentManager());
	}

	private void handleShowSearchResultsFragment() {
		// A visible results fragment runs the new query in place; otherwise a new one is created
		// with the phrase.
		if (isSearchResultsFragmentVisible()) {
			doSearch();
		} else {
			showSearchResultsFragment();
		}
	}

	private void doSearch() {
		if (isSearchResultsFragmentVisible()) {
			((SearchResultsFragment) mMiddleFragment).handleDoSearchInEditionsAsync(mSearchPhrase);
		}
	}

	public void onClickSharing(View v) {
		ActivityLauncher.launchKioskSharingDialog(this);
		AnalyticsHelper.logEvent("kiosk_layer_sharing");
	}

	public void onClickImprint(View v) {
		ActivityLauncher.launchImprintDialog(this);
		AnalyticsHelper.logEvent("kiosk_layer_terms");
	}

	public void onClickStaticHtml(View v) {
		Utils.openInternalBrowserWithHtmlContent(this, getResources().getString(R.string.static_html_content));
	}

	public void onClickStaticHtml2(View v) {
		Utils.openInternalBrowserWithHtmlContent(this, getResources().getString(R.string.static_html_content_2));
	}

	public void onClickStaticHtml3(View v) {
		Utils.openInternalBrowserWithHtmlContent(this, getResources().getString(R.string.static_html_content_3));
	}

	public void onClickStaticHtml4(View v) {
		Utils.openInternalBrowserWithHtmlContent(this, getResources().getString(R.string.static_html_content_4));
	}

	public void onClickRestore(View v) {
		showRestoreDialogIfNetwork();
		AnalyticsHelper.logEvent("kiosk_layer_restore");
	}

	public void showRestoreDialogIfNetwork() {
		if (NetworkHelper.isNetworkAvailable()) {
			showRestoreDialog();
		} else {
			Toaster.toastLong(R.string.toast_no_internet_connection);
		}
	}

	private void showRestoreDialog() {
		DialogHelper.showAlertDialog(this, R.string.alert_dialog_restore_purchases_title, R.string.alert_dialog_restore_purchases_message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleRestoreDialogClick(which);
			}
		});
	}

	private void handleRestoreDialogClick(int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			// Only the positive button restores purchases.
			InAppBillingHelper.getInstance().handleRestorePurchases();
		}
	}

	public void onClickHelp(View v) {
		startActivity(new Intent(this, HelpKioskActivity.class));
		AnalyticsHelper.logEvent("show_help", "kiosk");
	}

	public void onClickSettings(View v) {
		ActivityLauncher.launchSettingsDialog(this);
		AnalyticsHelper.logEvent("kiosk_layer_settings");
	}

	public void onClickLogo(View v) {
		Utils.openExternalBrowser(this, Branding.getString("shop_logo_url"));
	}

	public void onClickSigning(View v) {
		// Logged-in users are offered logout, which also deletes downloaded editions and
		// bookmarks; everyone else gets the sign-in dialog.
		if (PreferencesHelper.isUserLoggedIn()) {
			showLogoutDialog();
		} else {
			ActivityLauncher.launchSigningDialog(this);
			AnalyticsHelper.logEvent("kiosk_layer_login");
		}
	}

	private void showLogoutDialog() {
		DialogHelper.showAlertDialog(this, R.string.alert_dialog_deleting_edition_after_logout_title, R.string.alert_dialog_deleting_edition_after_logout_message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleLogoutDialogClick(which);
			}
		});
	}

	private void handleLogoutDialogClick(int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			trySendLogoutUserRequest();
		}
	}

	private void trySendLogoutUserRequest() {
		try {
			sendLogoutUserRequest();
		} catch (ApiNotInitializedException e) {
			Toaster.toastLong(e.getMessage());
		}
	}

	private void sendLogoutUserRequest() throws ApiNotInitializedException {
		showProgressDialog();
		DeviceInformation deviceInformation = new DeviceInformation();
		// The progress dialog shown above is dismissed when the request fails, or once the
		// downloaded editions have been deleted.
		ServerHelper.sendLogoutUserRequest(deviceInformation.toJsonString(), createUserLogoutRequestListener());
	}

	private RequestListener<Reader> createUserLogoutRequestListener() {
		return new RequestListener<Reader>() {
			@Override
			public void onResponse(Reader response, int tag) {
				tryLogoutUserFromDevice(response);
			}

			@Override
			public void onResponseFailed(Exception exception) {
				DebugLogger.e("Logout failed " + exception.getMessage(), exception);
				Toaster.toastLong(R.string.toast_error_logout_failed, exception.getMessage());
				dismissProgressDialog();
			}
		};
	}

	private void tryLogoutUserFromDevice(Reader response) {
		try {
			logoutUserFromDevice(response);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryLogoutUserFromDevice ::", e);
			Toaster.toastLong(R.string.toast_error_logout_failed, e.getMessage());
		}
	}

	/**
	 * The returned user is persisted first, the user is then marked as logged out and the login
	 * button text refreshed, and after that both deletions are started.
	 */
	private void logoutUserFromDevice(Reader response) throws Exception {
		persistAccountInformation(response);
		PreferencesHelper.setUserIsLoggedIn(false);
		mRightMenuFragment.refreshLoginButtonText();
		new DeletionHelper().deleteAndCancelAllDownloadedEditionsAsync(createEditionsDeletionListener());
		AsyncDatabaseHelper.deleteAllBookmarks(createBookmarksDeletionListener());
	}

	private void persistAccountInformation(Reader response) throws Exception {
		User user = GsonHelper.parseUserFromReader(response);
		tryPersistUser(user);
	}

	/**
	 * Persisting failures are only logged, so logout continues.
	 */
	private void tryPersistUser(User user) {
		try {
			new PersistUserCallable(user).call();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryPersistUser ::", e);
		}
	}

	private AutomaticInvokerTaskListener<Void> createEditionsDeletionListener() {
		return new AutomaticInvokerTaskListener<Void>() {
			@Override
			public void onTaskFinished(Void response) {
				// After the deletion, the cached ETag stored under the base server URL is removed
				// before the profile is requested again.
				tryRemoveProfileEtag();
				requestProfileUpdateAsyncIfNetwork();
				dismissProgressDialog();
			}
		};
	}

	private void tryRemoveProfileEtag() {
		try {
			ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
		} catch (BaseServerUrlException e) {
			Log.e(LOG_TAG, ":: tryRemoveProfileEtag ::", e);
		}
	}

	private AutomaticInvokerTaskListener<Void> createBookmarksDeletionListener() {
		return new AutomaticInvokerTaskListener<Void>() {
			@Override
			public void onTaskFinished(Void aVoid) {
				refreshBookmarksIfNeeded();
			}
		};
	}

	private void refreshBookmarksIfNeeded() {
		if (mMiddleFragment instanceof BookmarksFragment) {
			((BookmarksFragment) mMiddleFragment).refreshBookmarks();
		}
	}

	public void onClickSubscription(View v) {
		ActivityLauncher.launchKioskSubscriptionsDialog(this);
		AnalyticsHelper.logEvent("kiosk_layer_subscriptions");
	}

	public void onClickVoucher(View v) {
		ActivityLauncher.launchVoucherDialog(this);
		AnalyticsHelper.logEvent("kiosk_layer_voucher_code");
	}

	public void onClickReview(View v) {
		showReviewDialog();
	}

	@Subscribe
	public void onClickCoverInfoButton(CoverInfoEvent event) {
		ActivityLauncher.launchCoverDescriptionDialog(this, event.mDescription);
		AnalyticsHelper.logEvent("kiosk_show_edition_info");
	}

	public void onClickTopicsButton(View v) {
		// Pushes TOPICS, ends any search and hides the title before showing or refreshing topics.
		pushFilterModeToStack(FilterMode.TOPICS);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) v);
		handleSearchClosed();
		hideFilterTitleContainer();
		handleShowTopicsFragment();
		AnalyticsHelper.logEvent("kiosk_show_topics");
	}

	public void onClickAllEditionsButton(View v) {
		pushFilterModeToStack(FilterMode.ALL_EDITIONS);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) v);
		handleSearchClosed();
		handleShowAllCovers();
		// The title texts are prepared, but the container is hidden right after, as in the topics
		// case.
		handleSetFilterTitle(R.string.button_text_all_editions);
		hideFilterTitleContainer();
		AnalyticsHelper.logEvent("kiosk_show_filter_all_editions");
	}

	public void onClickCategorySelectionButton(View v) {
		// When leaving the downloaded list, its covers are cleared before the category selection
		// loads.
		clearCoversIfNeeded();
		handleCategorySelectionButtonClick((IconButton) v);
		AnalyticsHelper.logEvent("kiosk_show_filter_categories");
	}

	private void clearCoversIfNeeded() {
		if (getCurrentFilterMode() == FilterMode.DOWNLOADED && mMiddleFragment instanceof CoversFragment) {
			((CoversFragment) mMiddleFragment).clearCovers();
		}
	}

	private void handleCategorySelectionButtonClick(IconButton categorySelectionButton) {
		// A second tap while category selection is already the mode only toggles the category
		// list; no further mode is pushed.
		if (getCurrentFilterMode() != FilterMode.CATEGORY_SELECTION) {
			pushFilterModeToStack(FilterMode.CATEGORY_SELECTION);
			mLeftMenuFragment.onClickCategorySelectionButton(categorySelectionButton);
			handleSearchClosed();
			hideFilterTitleContainer();
			showFilterIcon();
			handleShowCoversOfCurrentCategorySelection();
			handleSetFilterTitleOfCurrentCategorySelectionAsync();
			hideGoBackIcon();
		} else {
			mLeftMenuFragment.toggleCategoryListView(categorySelectionButton);
		}
	}

	private void pushCategorySelectionToFilterModeStackIfNeeded() {
		// Keeps repeated category clicks from stacking several CATEGORY_SELECTION entries.
		if (mFilterModeStack.peek() != FilterMode.CATEGORY_SELECTION) {
			pushFilterModeToStack(FilterMode.CATEGORY_SELECTION);
		}
	}

	public void onClickDownloadedButton(View v) {
		pushFilterModeToStack(FilterMode.DOWNLOADED);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) v);
		handleSearchClosed();
		handleShowDownloadedCovers();
		handleSetFilterTitle(R.string.button_text_downloaded_editions);
		AnalyticsHelper.logEvent("kiosk_show_filter_downloaded_editions");
	}

	public void onClickBookmarksButton(View v) {
		pushFilterModeToStack(FilterMode.BOOKMARKS);
		mLeftMenuFragment.handleClickOnIconButton((IconButton) v);
		handleSearchClosed();
		showBookmarksFragment();
		handleSetFilterTitle(R.string.button_text_bookmarks);
		AnalyticsHelper.logEvent("kiosk_show_filter_bookmarks");
	}

	@Subscribe
	public void onClickCategory(CategoryClickEvent event) {
		handleApplyNewCategorySelectionAsync(event.mCategorySelection);
		hideGoBackIcon();
	}

	private void handleApplyNewCategorySelectionAsync(final CategorySelection selectedCategorySelection) {
		// Looks up a stored selection with the same categories. If the lookup fails, the event's
		// own selection is used instead.
		AsyncDatabaseHelper.getCategorySelection(selectedCategorySelection.mCategories, new AutomaticInvokerTaskListener<CategorySelection>() {
			@Override
			public void onTaskFinished(CategorySelection categorySelection) {
				overtakeFilterParamsFromCurrentCategorySelectionAsync(categorySelection);
			}

			@Override
			public void onTaskFailed(Exception e) {
				overtakeFilterParamsFromCurrentCategorySelectionAsync(selectedCategorySelection);
			}
		});
	}

	private void overtakeFilterParamsFromCurrentCategorySelectionAsync(CategorySelection categorySelection) {
		AsyncDatabaseHelper.overtakeFilterParamsFromCurrentCategorySelection(categorySelection, new AutomaticInvokerTaskListener<CategorySelection>() {
			@Override
			public void onTaskFinished(CategorySelection categorySelection) {
				// The search ends and the selection id is saved before the covers and title are
				// updated.
				handleSearchClosed();
				PreferencesHelper.setCurrentCategorySelectionId(categorySelection.getId());
				applyCategorySelection(categorySelection);
				mLeftMenuFragment.refreshAsync();
			}
		});
	}

	private void applyCategorySelection(CategorySelection categorySelection) {
		pushCategorySelectionToFilterModeStackIfNeeded();
		handleShowCoversOfCurrentCategorySelection();
		handleSetFilterTitle(categorySelection);
		handleFilterTitleButtonsVisibility();
	}

	@Subscribe
	public void onSearchFinished(SearchFinishedEvent event) {
		// Counts the distinct editions among the results, and the title shows both numbers, for
		// example 7 results across 3 editions.
		int editionAmountFromSearchResults = getEditionCountFromSearchResults(event.mSearchResults);
		handleSetFilterTitle(getString(R.string.search_results_amount, event.mSearchResults.size(), editionAmountFromSearchResults));
	}

	private int getEditionCountFromSearchResults(List<SearchResult> searchResults) {
		List<Long> searchResultEditionIds = new ArrayList<>();

		for (SearchResult searchResult : searchResults) {
			// Keeps only the first occurrence of each edition id, so ids 5, 5, 7 give 2.
			if (!searchResultEditionIds.contains(searchResult.mEditionId)) {
				searchResultEditionIds.add(searchResult.mEditionId);
			}
		}

		return searchResultEditionIds.size();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing and download services. Location updates are stopped only for GPS
		// kiosks without free reading.
		InAppBillingHelper.getInstance().unbindServices();
		DownloadManager.getInstance().unbindService();
		stopLocationUpdatesIfNeeded();
	}

	private void stopLocationUpdatesIfNeeded() {
		if (Branding.getBoolean("gps_enabled") && !Branding.getBoolean("free_reading_enabled")) {
			LocationHelper.getInstance().stopLocationUpdates();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		InstanceStateHelper instanceStateHelper = InstanceStateHelper.getInstance();
		// Saves the phrase to InstanceStateHelper, where initSavedInstanceState reads it back.
		instanceStateHelper.putString(STATE_KEY_SEARCH_PHRASE, mSearchPhrase);
	}

	@Override
	public void onOpened() {
		// Opening either menu ends edit mode in the middle fragment and posts
		// DisableEditModeEvent. This activity also receives that event and, when covers are shown,
		// restores the toolbar.
		disableEditModeInMiddleFragment();
		EventBusProvider.getInstance().post(new DisableEditModeEvent());
		String analyticsEvent = mSlidingMenu.isSecondaryMenuShowing() ? "kiosk_show_user_navigation" : "kiosk_show_filter_navigation";
		AnalyticsHelper.logEvent(analyticsEvent);
	}

	/* =============================================================================================

								Kiosk header animation

	 =============================================================================================*/

	@Subscribe
	public void onAdapterViewScrolledAtTop(AdapterViewSrolledAtTopEvent event) {
		animateKioskHeaderInIfNeeded();
	}

	private void animateKioskHeaderInIfNeeded() {
		// The flag is cleared right after the animation starts, so a second top event does
		// nothing.
		if (mIsKioskHeaderOut) {
			animateKioskHeaderIn();
			mIsKioskHeaderOut = false;
		}
	}

	private void animateKioskHeaderIn() {
		final View mainContainer = findViewById(R.id.activity_main_container);
		// Moves the container back to 0; this listener replaces any left over from an earlier
		// animation.
		mainContainer.animate().translationY(0).setDuration(KIOSK_HEADER_ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The height is restored only if no slide out has started in the meantime, since a
				// slide out would have set the flag again.
				if (!mIsKioskHeaderOut) {
					// Restore the original container height once the header is back in
					UiUtils.setViewHeight(mainContainer, mMainContainerHeight);
				}
			}
		});
	}

	@Subscribe
	public void onAdapterViewScrolledToBottom(AdapterViewSrolledToBottomEvent event) {
		animateKioskHeaderOutIfNeeded();
	}

	private void animateKioskHeaderOutIfNeeded() {
		// Branding can switch the header movement off completely.
		if (!mIsKioskHeaderOut && isKioskHeaderMovementEnabled()) {
			animateKioskHeaderOut();
			mIsKioskHeaderOut = true;
		}
	}

	private Boolean isKioskHeaderMovementEnabled() {
		return Branding.getBoolean("kiosk_header_movement_enabled");
	}

	private void animateKioskHeaderOut() {
		final View mainContainer = findViewById(R.id.activity_main_container);
		int kioskHeaderHeight = getKioskHeaderHeight();
		// The container grows by the header height before moving up by it, so its bottom stays at
		// the screen edge. For example, 1700 + 150 = 1850 px, then shifted by -150 px.
		UiUtils.setViewHeight(mainContainer, mMainContainerHeight + kioskHeaderHeight);
		// setListener(null) removes the restore listener from animateKioskHeaderIn, so it cannot
		// shrink the container when this animation ends.
		mainContainer.animate().translationY(-kioskHeaderHeight).setDuration(500).setListener(null);
	}

	@Subscribe
	public void onOpenCategory(OpenCategoryEvent event) {
		handleOpenCategory(event.mCategory);
	}

	private void handleOpenCategory(Category category) {
		// Puts the left menu into category selection: it saves the list as open, sets the check
		// mark and opens the list with a delay. Then it applies a selection made of just this
		// category.
		IconButton categorySelectionButton = (IconButton) findViewById(R.id.left_menu_category_selection_button);
		PreferencesHelper.setIsCategoryListViewOpen(true);
		mLeftMenuFragment.setCheckMark(categorySelectionButton);
		mLeftMenuFragment.openCategoriesListViewWithDelayIfNeeded(categorySelectionButton);
		handleApplyNewCategorySelectionAsync(CategorySelection.create(category));
	}

	@Subscribe
	public void onTopicClicked(TopicClickedEvent event) {
		tryHandleOnTopicClicked(event.mTopic);
	}

	private void tryHandleOnTopicClicked(Topic topic) {
		try {
			// A missing category is only logged. Nothing else changes, because getCategory throws
			// before handleOpenCategory runs.
			handleOnTopicClicked(topic);
		} catch (CategoryNotFoundException e) {
			Log.e(LOG_TAG, ":: tryHandleOnTopicClicked ::", e);
		}
	}

	private void handleOnTopicClicked(Topic topic) throws CategoryNotFoundException {
		handleOpenCategory(topic.getCategory());
		// Shown so the user can go back from the opened category to topics.
		showGoBackIcon();
		AnalyticsHelper.logTopicTappedEvent(topic.mId);
	}

	public void onClickShowFilterOverlay(View view) {
		handleShowFilterOverlay();
		AnalyticsHelper.logEvent("kiosk_show_filter");
	}

	/**
	 * An overlay exists only for covers, where it filters by categories, and for search results,
	 * where it filters with the phrase. The title is hidden in every case, and FilterClosedEvent
	 * shows it again.
	 */
	private void handleShowFilterOverlay() {
		Fragment filterOverlayFragment = null;

		if (isCoversFragmentVisible()) {
			filterOverlayFragment = FilterOverlayFragment.instantiateForCategories(this);
		} else if (isSearchResultsFragmentVisible()) {
			filterOverlayFragment = FilterOverlayFragment.instantiateWithSearchPhrase(this, mSearchPhrase);
		}

		if (filterOverlayFragment != null) {
			tryAddFragmentToMiddleMenuFragment(filterOverlayFragment);
		}

		hideFilterTitleContainer();
	}

	@Subscribe
	public void onFilterClosed(FilterClosedEvent event) {
		handleFilterTitleButtonsVisibility();
		showFilterTitleContainer();
	}

	@Subscribe
	public void onFilterResetted(FilterResettedEvent event) {
		setFilterIconActivated(false);
	}

	private void setFilterIconActivated(boolean activated) {
		mFilterIcon.setActivated(activated);
	}

	@Subscribe
	public void onFilterApplied(FilterAppliedEvent event) {
		setFilterIconActivated(true);
	}

	@Subscribe
	public void onDeactivateFilterIcon(DeactivateFilterIconEvent event) {
		setFilterIconActivated(false);
	}

	@Subscribe
	public void onLongPressedCover(LongPressCoverEvent event) {
		// Picks the edit mode from what is enabled. With both, the chooser opens; with one, that
		// mode starts directly; with none, nothing happens.
		boolean isPdfShareViaEmailEnabled = PreferencesHelper.isPdfShareViaEmailEnabled();
		Boolean isDeletionModeEnabled = Branding.getBoolean("deletion_mode_enabled");

		if (isPdfShareViaEmailEnabled && isDeletionModeEnabled) {
			showEditModeSelectionLayout();
		} else if (isPdfShareViaEmailEnabled) {
			showEditMode(EditMode.PDF_SHARING);
		} else if (isDeletionModeEnabled) {
			showEditMode(EditMode.DELETION);
		}
	}

	private void showEditModeSelectionLayout() {
		mEditModeSelectionLayout.setVisibility(View.VISIBLE);
		// The listener and the delay are reset because ViewPropertyAnimator keeps them; otherwise
		// the GONE listener from hideEditModeSelectionLayout would fire again.
		mEditModeSelectionLayout.animate().alpha(1).setStartDelay(0).setListener(null);
		mPdfShareModeButton.animate().translationX(0).setStartDelay(200).setInterpolator(mDecelerationInterpolator);
		mDeletionModeButton.animate().translationX(0).setStartDelay(200).setInterpolator(mDecelerationInterpolator);
	}

	@Subscribe
	public void onEditModeDisabled(DisableEditModeEvent event) {
		// Only the covers toolbar is restored; with other fragments the toolbar stays as it is.
		if (isCoversFragmentVisible()) {
			hideEditMode();
		}
	}

	private void hideEditMode() {
		mLeftMenuIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);
		mToggleArticlesIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);
		mRightMenuIcon.animate().translationX(0).setInterpolator(mDecelerationInterpolator);

		mCancelIcon.animate().translationX(-mCancelIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
		mPdfShareIcon.animate().translationX(mPdfShareIcon.getWidth()).setInterpolator(mAccelerationInterpolator);
		mDeleteIcon.animate().translationX(mDeleteIcon.getWidth()).setInterpolator(mAccelerationInterpolator);

		// The action icons start dimmed and disabled until an EnableEditButtonsEvent turns them
		// on.
		mPdfShareIcon.setAlpha(0.5f);
		mDeleteIcon.setAlpha(0.5f);
		mPdfShareIcon.setEnabled(false);
		mDeleteIcon.setEnabled(false);

		// Made visible before the fade so the alpha animation can be seen; the null listener stops
		// the INVISIBLE listener from showEditMode from firing.
		mSearchInputContainer.setVisibility(View.VISIBLE);
		mSearchInputContainer.animate().alpha(1).setListener(null);
	}

	@Subscribe
	public void onEnableEditButtons(EnableEditButtonsEvent event) {
		// Full opacity when enabled, half opacity when not.
		mPdfShareIcon.setAlpha(event.mIsEnabled ? 1f : 0.5f);
		mDeleteIcon.setAlpha(event.mIsEnabled ? 1f : 0.5f);
		mPdfShareIcon.setEnabled(event.mIsEnabled);
		mDeleteIcon.setEnabled(event.mIsEnabled);
	}
}
