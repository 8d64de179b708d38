/*
 * Shows, refreshes or hides a promotion carousel header above a scrolling adapter view, based on
 * the number of promotions, the filter mode and the screen height. init must run first. After
 * that, handlePromotionHeaderVisibility takes at most one of three branches and then reports the
 * result to the Listener. Once the header has been laid out, its height and screen rect are
 * stored, and scroll callbacks from the adapter shrink the adapter view's touch offset and the
 * sliding menu's ignored rect as the header scrolls away. onResume and onPause start and stop
 * automatic swiping, and onPause saves the current page index for the next pager setup.
 */
package com.zaltafen.pmx_client.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.interfaces.InterceptableView;
import com.zaltafen.pmx_client.listener.CircularViewPagerHandler;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ViewPagerSwiper;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.views.LinePageIndicator;

import java.util.List;

/**
 * Implements ScrollCallback so the adapter can report scroll positions to onScrollChanged once
 * init has registered this object.
 */
public class PromotionElementsPresenter implements BaseAdapterViewWithHeaderAdapter.ScrollCallback {
    /**
     * Key under which onPause stores the pager's current item, and from which the initial page is
     * read back.
     */
    private static final String STATE_KEY_CURRENT_PROMOTION_INDEX = "state_key_current_promotion_index";

    private BaseAdapterViewWithHeaderAdapter mAdapterViewAdapter;
    private InterceptableView mAdapterView;
    private Listener mListener;

    private FilterMode mFilterMode;
    private PromotionViewPagerAdapter mPromotionAdapter;
    private RelativeLayout mPromotionHeader;
    private int mPromotionHeaderHeight;
    private ViewPager mPromotionViewPager;
    private ViewPagerSwiper mViewPagerSwiper;

    /**
     * Screen area where the sliding menu ignores touches; it stays empty until the header has been
     * laid out.
     */
    private Rect mRectToIgnore = new Rect();
    private SlidingMenu mSlidingMenu;

    private Context mContext;
    private View mLayout;

    /**
     * Must be called before handlePromotionHeaderVisibility, whose initialization check throws
     * otherwise. From this point on the adapter may call onScrollChanged.
     */
    public void init(View layout, BaseAdapterViewWithHeaderAdapter adapter, PromotionViewPagerAdapter promotionAdapter) {
        mContext = layout.getContext();
        mLayout = layout;
        mPromotionAdapter = promotionAdapter;

        mAdapterViewAdapter = adapter;
        mAdapterViewAdapter.addScrollCallback(this);
        initAdapterView();
    }

    private void initAdapterView() {
        AdapterView adapterView = mAdapterViewAdapter.getAdapterView();
        // The adapter view needs setTouchOffset and padding access from InterceptableView, so any
        // other AdapterView is rejected here.
        if(!(adapterView instanceof InterceptableView))
            throw new IllegalStateException("The adapterView needs to implement " + InterceptableView.class.getName());

        mAdapterView = (InterceptableView) adapterView;
    }

    public void setFilterMode(FilterMode mode) {
        mFilterMode = mode;
    }

    public void setSlidingMenu(SlidingMenu slidingMenu) {
        mSlidingMenu = slidingMenu;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int getPromotionHeaderHeight() {
        return mPromotionHeaderHeight;
    }

    /**
     * The branches are checked in order and at most one runs. For example, with three promotions,
     * a visible header and an adapter holding two real pages, only the update branch applies and
     * it rebuilds the pager. The listener is told the resulting visibility in every case.
     */
    public void handlePromotionHeaderVisibility(List<PromotionElement> promotions) {
        checkIfInitialized();

        int count = promotions.size();
        if(shouldInitPromotionHeader(count))
            initPromotionHeader(promotions);
        else if(shouldHidePromotionHeader(count))
            handleHidePromotionHeader();
        else if(shouldUpdatePromotionHeader(count))
            initPromotionViewPager(promotions);

        invokeOnVisibilityHandled();
    }

    private void checkIfInitialized() {
        if(mAdapterViewAdapter == null || mAdapterView == null)
            throw new IllegalStateException("You have to initialize the " + PromotionElementsPresenter.class.getSimpleName() + " first by using the init(...) method!");
    }

    private boolean shouldInitPromotionHeader(int count) {
        // A header that is already visible is never set up again here; the DOWNLOADED filter or a
        // short screen also blocks it.
        return count > 0 && !isPromotionHeaderVisible() && mFilterMode != FilterMode.DOWNLOADED && isScreenHighEnough();
    }

    public boolean isPromotionHeaderVisible() {
        return mPromotionHeader != null && mPromotionHeader.getVisibility() == View.VISIBLE;
    }

    private boolean isScreenHighEnough() {
        Resources resources = mContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // extra height in dp required beyond the promotion header
        float referenceValue = 200f;
        // Example: if the dimension resolves to 300px and the density is 2, the threshold is 300 +
        // 200 * 2 = 700px, so a 640px-high screen gets no header.
        return displayMetrics.heightPixels > resources.getDimension(R.dimen.promotion_view_pager_height) +  referenceValue * displayMetrics.density;
    }

    private void initPromotionHeader(List<PromotionElement> promotions) {
        // The stub is made visible before the container is looked up. If the stub is no longer in
        // the layout, the lookup relies on the container already being there.
        handleSetPromotionHeaderStubVisible();

        mPromotionHeader = (RelativeLayout) mLayout.findViewById(R.id.promotion_header_container);
        mPromotionHeader.setVisibility(View.VISIBLE);

        // Top padding is set to zero while the other three sides are kept, and the header is then
        // placed through setHeaderContainer.
        mAdapterView.setPadding(mAdapterView.getPaddingLeft(), 0, mAdapterView.getPaddingRight(), mAdapterView.getPaddingBottom());
        mAdapterViewAdapter.setHeaderContainer(mPromotionHeader);

        initPromotionViewPager(promotions);
        // Height and screen position are only known after layout, so they are measured in a
        // callback rather than here.
        handleTouchOffsetAfterLayoutPrepared();
    }

    private void handleSetPromotionHeaderStubVisible() {
        View promotionHeaderStub = mLayout.findViewById(R.id.promotion_header_stub);
        if(promotionHeaderStub != null)
            promotionHeaderStub.setVisibility(View.VISIBLE);
    }

    /**
     * Also used to refresh a header that is already visible; each call binds the pager and adapter
     * to the new list again.
     */
    private void initPromotionViewPager(List<PromotionElement> promotions) {
        mPromotionViewPager = (ViewPager) mLayout.findViewById(R.id.promotion_header_view_pager);

        mPromotionAdapter.setItems(promotions);

        mPromotionViewPager.setAdapter(mPromotionAdapter);
        mPromotionViewPager.setOffscreenPageLimit(PreferencesHelper.getPromotionOffscreenPageLimit());

        // The page indicator and auto-swiping exist only when there is more than one promotion;
        // with one, any running swiper is stopped and dropped.
        handleShowLinePageIndicator(promotions.size());
        handleSetInitialPromotionPosition();

    }

    private void handleShowLinePageIndicator(int count) {
        if(count > 1)
            initLinePageIndicator();
        else
            disableLinePageIndicator();
    }

    private void initLinePageIndicator() {
        // The circular handler wraps the pager. The indicator forwards page changes to it, and it
        // passes them on to the listener set in handleSwipePromotionViewPagerInfintely.
        CircularViewPagerHandler linePageIndicatorOnPageChangeListener = new CircularViewPagerHandler(mPromotionViewPager);
        LinePageIndicator linePageIndicator = (LinePageIndicator) mLayout.findViewById(R.id.promotion_view_pager_indicator);
        linePageIndicator.setVisibility(View.VISIBLE);
        linePageIndicator.enableCircularViewPager();

        linePageIndicator.setViewPager(mPromotionViewPager);
        linePageIndicator.setOnPageChangeListener(linePageIndicatorOnPageChangeListener);

        handleSwipePromotionViewPagerInfintely(linePageIndicatorOnPageChangeListener);
    }

    private void handleSwipePromotionViewPagerInfintely(CircularViewPagerHandler linePageIndicator) {
        // One swiper is kept across refreshes; on a refresh only its interval is reloaded from
        // preferences, so no second swiping loop is started.
        if(mViewPagerSwiper == null) {
            mViewPagerSwiper = new ViewPagerSwiper(mPromotionViewPager, PreferencesHelper.getPromotionsSwipeInterval());
            mViewPagerSwiper.startSwipingInfinitely();
        } else
            mViewPagerSwiper.setSwipeIntervall(PreferencesHelper.getPromotionsSwipeInterval());

        linePageIndicator.setOnPageChangeListener(createPromotionViewPagerOnPageChangeListener());
    }

    private ViewPager.OnPageChangeListener createPromotionViewPagerOnPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) { }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                handleViewPagerOnScroll();
            }
            // The first and last adapter positions are never logged. For example, with getCount()
            // of 5, only positions 1 to 3 produce an event.
            @Override public void onPageSelected(int position) {
                if(position > 0 && position < mPromotionAdapter.getCount() - 1)
                    logPromotionShownEvent(position);
            }
        };
    }

    private void handleViewPagerOnScroll() {
        // Any scroll, manual or automatic, resets the swiper's timer, so the next automatic swipe
        // waits a full interval.
        if(mViewPagerSwiper != null)
            mViewPagerSwiper.resetTimeIntervall();
    }

    private void logPromotionShownEvent(int position) {
        PromotionElement promotionElement = (PromotionElement) mPromotionAdapter.getInternalItem(position);
        AnalyticsHelper.logPromotionShownEvent(promotionElement.mId);
    }

    private void disableLinePageIndicator() {
        LinePageIndicator linePageIndicator = (LinePageIndicator) mLayout.findViewById(R.id.promotion_view_pager_indicator);
        linePageIndicator.setVisibility(View.GONE);
        stopViewPagerSwiper();
        mViewPagerSwiper = null;
    }

    private void handleSetInitialPromotionPosition() {
        // Defaults to page 1 when nothing has been saved, which is the lowest page that
        // onPageSelected would log.
        int initialPosition = InstanceStateHelper.getInstance().getInt(STATE_KEY_CURRENT_PROMOTION_INDEX, 1);
        mPromotionViewPager.setCurrentItem(initialPosition, false);

        // Only the default page is logged here; a restored page other than 1 is not logged by this
        // method.
        if(initialPosition == 1)
            logPromotionShownEvent(initialPosition);
    }

    private void handleTouchOffsetAfterLayoutPrepared() {
        UiUtils.waitForLayoutPrepared(mPromotionHeader, new LayoutPreparedListener() {
            @Override public void onLayoutPrepared(View view) {
                // The measured height serves both as the full touch offset passed next and as the
                // limit used by isPromotionHeaderScrolledIn.
                mPromotionHeaderHeight = view.getHeight();
                initRectToIgnore();
                setGridViewTouchOffsetIfNeeded(mPromotionHeaderHeight);
            }
        });
    }

    private void initRectToIgnore() {
        int[] locationOnScreen = UiUtils.getLocationOnScreen(mPromotionHeader);
        int sidePadding = (int) mContext.getResources().getDimension(R.dimen.promotion_view_pager_side_padding);
        // The left edge is sidePadding alone, while the right edge adds the header's screen x; top
        // and bottom span the header's height on screen.
        mRectToIgnore = new Rect(sidePadding,
                                 locationOnScreen[1],
                                 locationOnScreen[0] + mPromotionHeader.getWidth() - sidePadding,
                                 locationOnScreen[1] + mPromotionHeader.getHeight());
        mSlidingMenu.setIgnoredRect(mRectToIgnore);
    }

    private void setGridViewTouchOffsetIfNeeded(int scrollY) {
        if(isPromotionHeaderVisible() && isPromotionHeaderScrolledIn(scrollY)) {
            // Example: with a header 400px high scrolled by 150px, the touch offset is 250px; at a
            // scroll of 400px or more the offset becomes 0.
            int offset = mPromotionHeaderHeight - scrollY;
            setGridViewTouchOffset(offset <= 0 ? 0 : offset);
        }
        else
            setGridViewTouchOffset(0);
    }

    private boolean isPromotionHeaderScrolledIn(int scrollY) {
        return scrollY <= mPromotionHeaderHeight;
    }

    private void setGridViewTouchOffset(int offset) {
        mAdapterView.setTouchOffset(offset);
        // The ignored rect is cut down to the part of the header still showing at the top, so a
        // zero offset leaves it with no height.
        mRectToIgnore.bottom = mRectToIgnore.top + offset;
        mSlidingMenu.setIgnoredRect(mRectToIgnore);
    }

    private boolean shouldHidePromotionHeader(int count) {
        // The DOWNLOADED mode triggers the hide branch whatever the count, even if the header was
        // never shown.
        return (count == 0 && isPromotionHeaderVisible()) || mFilterMode == FilterMode.DOWNLOADED;
    }

    private void handleHidePromotionHeader() {
        // The listener is notified before the touch offset is reset and the header views are
        // removed.
        invokeOnHide();

        setGridViewTouchOffset(0);
        mAdapterViewAdapter.removeHeaderViews();
    }

    private void invokeOnHide() {
        if (mListener != null)
            mListener.onHide();
    }

    private boolean shouldUpdatePromotionHeader(int count) {
        // The comparison uses the adapter's count without fake pages, so any change in the list
        // length leads to a pager rebuild.
        return mPromotionHeader != null && mPromotionAdapter != null && mPromotionAdapter.getCountWithoutFakePages() != count;
    }

    private void invokeOnVisibilityHandled() {
        if (mListener != null)
            mListener.onVisibilityHandled(isPromotionHeaderVisible());
    }

    public void onResume() {
        // Does nothing before init. Otherwise it adds the scroll listener back, recomputes the
        // ignored rect that clear() removed from the sliding menu in onPause, and restarts the
        // swiper.
        if(mAdapterViewAdapter != null) {
            mAdapterViewAdapter.addOnScrollChangedListenerIfNeeded();
            initRectToIgnoreIfAllowed();
            startViewPagerSwiper();
        }
    }

    private void startViewPagerSwiper() {
        if(mViewPagerSwiper != null)
            mViewPagerSwiper.startSwipingInfinitely();
    }

    public void onPause() {
        // The state is saved before clearing and stopping; handleSetInitialPromotionPosition reads
        // the index back at the next pager setup.
        saveInstanceState();
        clear();
        stopViewPagerSwiper();
    }

    private void stopViewPagerSwiper() {
        if(mViewPagerSwiper != null)
            mViewPagerSwiper.stop();
    }

    private void saveInstanceState() {
        if (mPromotionViewPager != null) {
            InstanceStateHelper
                    .getInstance()
                    .putInt(STATE_KEY_CURRENT_PROMOTION_INDEX, mPromotionViewPager.getCurrentItem());
        }
    }

    private void clear() {
        if(mAdapterViewAdapter != null)
            mAdapterViewAdapter.removeOnScrollChangedListenerIfNeeded();

        if(mSlidingMenu != null)
            mSlidingMenu.clearIgnoredViews();
    }

    @Override
    public void onScrollChanged(int scrollY) {
        setGridViewTouchOffsetIfNeeded(scrollY);
    }

    /**
     * A Handler created without arguments posts to the calling thread's looper, so the rect is
     * recomputed on that thread after ms milliseconds.
     */
    public void initRectToIgnoreWithDelayIfAllowed(int ms) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initRectToIgnoreIfAllowed();
            }
        }, ms);
    }

    private void initRectToIgnoreIfAllowed() {
         // Both the header and the sliding menu are required, since initRectToIgnore reads the
         // header and writes to the menu.
         if(mPromotionHeader != null && mSlidingMenu != null)
            initRectToIgnore();
    }

    /**
     * onHide fires only on the hide branch, before the header views are removed, while
     * onVisibilityHandled fires at the end of every handlePromotionHeaderVisibility call.
     */
    public interface Listener {
        void onHide();
        void onVisibilityHandled(boolean isPromotionHeaderVisible);
    }
}
