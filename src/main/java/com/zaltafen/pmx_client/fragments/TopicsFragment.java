/*
 * Shows a vertically scrolling list of topics with an optional promotion header above it, on the
 * main activity's screen. The view is built once in onCreateView, and three database reads then
 * run asynchronously: topic settings, then the topics themselves, and separately the promotion
 * elements. The topic settings size each item to the screen. The list adapter is shared by the
 * list view, the item click handler and the promotion presenter. While the fragment is resumed it
 * takes event bus events: scroll position events that adjust the presenter's ignored touch area,
 * and cover open requests handled through OpenCoverHelper.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.TopicsListAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AdapterViewOnScrollListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.listener.ParallaxItemScrollHandler;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.presenters.PromotionElementsPresenter;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TopicClickedEvent;
import com.zaltafen.pmx_client.views.InterceptableListView;
import com.squareup.otto.Subscribe;

import java.util.List;

public class TopicsFragment extends BaseFragment {
    /**
     * Argument key for the header height passed by instantiateWithParams; it is read back once in
     * onCreate.
     */
    private static final String BUNDLE_KEY_KIOSK_HEADER_HEIGHT = "bundle_key_kiosk_header_height";

    /**
     * Header height in pixels from the arguments. It stays 0 when the fragment has no arguments,
     * and is used only when the kiosk_header_movement_enabled branding flag is set.
     */
    private int mKioskHeaderHeight;
    private View mLayout;
    private InterceptableListView mListView;
    private TopicsListAdapter mListAdapter;
    private SlidingMenu mSlidingMenu;
    private PromotionElementsPresenter mPromotionElementsPresenter;

    /**
     * Puts the header height in an arguments Bundle rather than a field, so initArguments can read
     * it back through getArguments.
     */
    public static TopicsFragment instantiateWithParams(
            final Context context,
            final int kioskHeaderHeight) {
        final Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_KIOSK_HEADER_HEIGHT, kioskHeaderHeight);

        final TopicsFragment fragment = (TopicsFragment) BaseFragment.instantiate(
                context,
                TopicsFragment.class.getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        final Bundle args = getArguments();
        if (args != null) {
            mKioskHeaderHeight = args.getInt(BUNDLE_KEY_KIOSK_HEADER_HEIGHT);
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.topics_fragment, container, false);
        initViews();
        return mLayout;
    }

    /**
     * The order matters. The sliding menu, presenter, list view and adapter are all set
     * synchronously before either async read starts, because their callbacks use mListAdapter,
     * mListView and mSlidingMenu.
     */
    private void initViews() {
        initSlidingMenu();
        initPromotionElementsPresenter();
        initTopicsListView();
        initTopicsListAdapterAsync();
        handlePromotionHeaderVisibilityAsync();
    }

    private void initSlidingMenu() {
        // Assumes the host activity is a MainActivity; any other host fails with a
        // ClassCastException.
        mSlidingMenu = ((MainActivity) getActivity()).getSlidingMenu();
    }

    private void initPromotionElementsPresenter() {
        mPromotionElementsPresenter = new PromotionElementsPresenter();
    }

    private void initTopicsListView() {
        // One listener instance serves as both the scroll and the touch listener, so it sees both
        // kinds of input for the same list.
        final AdapterViewOnScrollListener onScrollListener = new AdapterViewOnScrollListener();
        mListView = (InterceptableListView) mLayout.findViewById(R.id.topics_fragment_list_view);
        mListAdapter = new TopicsListAdapter(mListView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(onScrollListener);
        mListView.setOnTouchListener(onScrollListener);
        setOnItemClickListenerToListView();
    }

    private void setOnItemClickListenerToListView() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {
                // Only posts the tapped topic on the event bus; what happens next is up to its
                // subscribers.
                EventBusProvider.getInstance().post(
                        new TopicClickedEvent(mListAdapter.getItem(position)));
            }
        });
    }

    private void initTopicsListAdapterAsync() {
        // Display metrics are read before the query starts, so the callback sizes items from the
        // values taken at this point.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        AsyncDatabaseHelper.getTopicSettings(new AutomaticInvokerTaskListener<TopicSettings>() {
            @Override
            public void onTaskFinished(final TopicSettings topicSettings) {
                // Topics are loaded only after the settings are applied, so item dimensions and
                // settings are in the adapter before any topic arrives.
                applyTopicSettingsToListAdapter(topicSettings, displayMetrics);
                setTopicsToListAdapterAsync();
                setParallaxScrollHandlerToListViewIfNeeded(topicSettings.mIsParallaxEnabled);
            }
        });
    }

    private void applyTopicSettingsToListAdapter(
            final TopicSettings topicSettings,
            final DisplayMetrics displayMetrics) {
        // When header movement is enabled, the header can move out of view, so its height is added
        // to the space the list can fill.
        final int kioskHeaderHeight = Branding.getBoolean("kiosk_header_movement_enabled")
                ? mKioskHeaderHeight
                : 0;
        // For example, a 1920 px tall screen with the list's top at y = 300 and a 120 px header
        // gives 1920 − 300 + 120 = 1740. With 3 topics per page, each item is 1740 / 3 = 580 px
        // tall. Integer division drops any remainder.
        final int viewHeight = displayMetrics.heightPixels
                - UiUtils.getLocationOnScreen(mListView)[1] + kioskHeaderHeight;
        final int topicHeight = viewHeight / topicSettings.getTopicsPerPage();
        mListAdapter.setTopicItemDimensions(
                displayMetrics.widthPixels,
                topicHeight,
                viewHeight);
        mListAdapter.setTopicSettings(topicSettings);
    }

    private void setTopicsToListAdapterAsync() {
        AsyncDatabaseHelper.getTopics(new AutomaticInvokerTaskListener<List<Topic>>() {
            @Override
            public void onTaskFinished(final List<Topic> topics) {
                mListAdapter.setTopics(topics);
            }
        });
    }

    private void setParallaxScrollHandlerToListViewIfNeeded(
            final boolean parallaxEnabled) {
        if (parallaxEnabled) {
            // One handler instance is given to both the list view and the adapter, so scroll
            // detection and item parallax share the same state.
            final ParallaxItemScrollHandler parallaxHandler =
                    new ParallaxItemScrollHandler<>(mListView);
            mListView.setOnDetectScrollListener(parallaxHandler);
            mListAdapter.setParallaxItemScrollHandler(parallaxHandler);
        }
    }

    private void handlePromotionHeaderVisibilityAsync() {
        AsyncDatabaseHelper.getPromotionElements(new AutomaticInvokerTaskListener<List<PromotionElement>>() {
            @Override
            public void onTaskFinished(final List<PromotionElement> promotionElements) {
                handlePromotionHeaderVisibility(promotionElements);
            }
        });
    }

    /**
     * @param promotionElements Elements to list in the header. A view pager will be displayed with those elements.
     */
    private void handlePromotionHeaderVisibility(final List<PromotionElement> promotionElements) {
        // Each call builds a new pager adapter and re-inits the presenter with it, so every
        // refresh replaces the header's pages rather than merging them.
        final PromotionViewPagerAdapter promotionElementsAdapter =
                new PromotionViewPagerAdapter(
                        mContext,
                        getChildFragmentManager(),
                        promotionElements);

        mPromotionElementsPresenter.init(mLayout, mListAdapter, promotionElementsAdapter);
        mPromotionElementsPresenter.setSlidingMenu(mSlidingMenu);
        mPromotionElementsPresenter.handlePromotionHeaderVisibility(promotionElements);
    }

    /**
     * Received only between onResume and onPause, while the bus is registered. A new helper is
     * created for each event.
     */
    @Subscribe
    public void onOpenCover(final OpenCoverEvent event) {
        final OpenCoverHelper openCoverHelper = new OpenCoverHelper(createOpenCoverListener());
        openCoverHelper.handleOpenCoverIfNetworkAsync(event.mEditionId);
    }

    private OpenCoverHelper.Listener createOpenCoverListener() {
        return new OpenCoverHelper.Listener() {
            @Override
            public void onLaunchReader(final Cover cover) {
                // The request code 1001 comes back with the reader's result in the activity's
                // onActivityResult.
                ActivityLauncher.launchReaderActivityForResult(
                        getActivity(),
                        cover,
                        1001);
            }

            @Override
            public void onShowStorageLimitReachedDialog(
                    final DialogInterface.OnClickListener onClickListener,
                    final CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
                DialogHelper.showDialogWithCheckBox(
                        mContext,
                        R.string.alert_dialog_should_delete_edition_title,
                        R.string.alert_dialog_should_delete_edition_message,
                        R.string.ok,
                        R.string.go_to_settings,
                        R.string.dont_show_dialog_again,
                        onClickListener,
                        onCheckedChangeListener);
            }

            @Override
            public void onLaunchSettings() {
                ActivityLauncher.launchSettingsDialog(mContext);
            }

            @Override
            public void onOpenFailed(final Exception e) {
                toastLong(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog() {
                showProgressDialog();
            }

            @Override
            public void onDismissProgressDialog() {
                TopicsFragment.this.dismissProgressDialog();
            }
        };
    }

    /**
     * The presenter is resumed before the bus registers, and on pause the bus unregisters before
     * the presenter pauses. The presenter is therefore active whenever a scroll event can reach
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPromotionElementsPresenter.onResume();
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
        mPromotionElementsPresenter.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

    }

    /**
     * Reloads topics and promotion data, but not topic settings. Item dimensions and the parallax
     * handler stay as set during initial setup.
     */
    public void refresh() {
        setTopicsToListAdapterAsync();
        handlePromotionHeaderVisibilityAsync();
    }

    /**
     * Reloads promotion data every time it is called; no condition is checked here.
     */
    public void refreshPromotionDataIfNeeded() {
        handlePromotionHeaderVisibilityAsync();
    }

    @Subscribe
    public void onAdapterViewScrolledAtTop(final AdapterViewSrolledAtTopEvent event) {
        // Scrolling back to the top delays the presenter's update by 250; reaching the bottom uses
        // no delay.
        initRectToIgnoreWithDelayIfAllowed(250);
    }

    private void initRectToIgnoreWithDelayIfAllowed(final int delay) {
        // Guards against the presenter not existing yet, since it is only created in onCreateView.
        if (mPromotionElementsPresenter != null) {
            mPromotionElementsPresenter.initRectToIgnoreWithDelayIfAllowed(delay);
        }
    }

    @Subscribe
    public void onAdapterViewScrolledToBottom(final AdapterViewSrolledToBottomEvent event) {
        initRectToIgnoreWithDelayIfAllowed(0);
    }

}
