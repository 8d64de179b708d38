/*
 * Shows a filter panel at the bottom of the screen over a blurred copy of the current screen, lets
 * the user pick a month range, saves it to the database and announces it over the event bus. The
 * selected months live in a RangeSeekBar as month counts from January of the earliest publish
 * year. The from and to buttons, the date pickers and the stored filter dates are all converted to
 * and from that one index. Views are built in onCreateView in a fixed order, and the background
 * crop, entry animation and popup resizing wait until layout has measured the views. Close, reset,
 * apply, a downward swipe and a CloseFilterOverlayEvent all end in closeWithAnimation, whose
 * fade-out removes the fragment from the back stack.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.exceptions.ScreenViewIsNullException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.BaseAnimationEndListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.MovementGestureHandler;
import com.zaltafen.pmx_client.listener.MovementGestureListener;
import com.zaltafen.pmx_client.listener.OnSizeChangedListener;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.utils.Blur;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CloseFilterOverlayEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DeactivateFilterIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterClosedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.views.DatePickerPopup;
import com.zaltafen.pmx_client.views.FilterDatePickerDialog;
import com.zaltafen.pmx_client.views.RangeSeekBar;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Fragment that shows the filter overlay with a darkened and blurred background, and filter widgets
 * like {@link RangeSeekBar} and {@link DatePicker} (depending on layout/device) in a list to the
 * bottom of the screen.
 */
public class FilterOverlayFragment extends BaseFragment implements View.OnClickListener,
        RangeSeekBar.OnRangeSeekBarChangeListener<Integer>,
        MovementGestureListener {

    private static final String LOG_TAG = FilterOverlayFragment.class.getSimpleName();

    /**
     * Argument keys written by instantiateWithSearchPhrase and read back by initArguments in
     * onCreate.
     */
    public static final String BUNDLE_KEY_IS_SEARCH_FILTER = "bundle_key_is_search_filter";
    public static final String BUNDLE_KEY_SEARCH_PHRASE = "bundle_key_search_phrase";
    /**
     * Set as the tag of the date seek bar so onRangeSeekBarValuesChanged can tell that bar apart
     * from any other bar reporting to this listener.
     */
    public static final String DATE_RANGE_SEEKBAR_TAG = "date_range_seekbar";

    /**
     * Duration in milliseconds of the arrow icon rotation and of the buttons sliding under a date
     * popup.
     */
    public static final int ANIMATION_DURATION = 300;

    private ImageView mBackgroundImage;
    private View mBackgroundOverlay;
    private View mViewsContainer;
    private Button mDateFromButton;
    private Button mDateToButton;

    private View mLayoutContainer;
    /**
     * Stays null when the host activity is not a MainActivity, and every use checks for that.
     */
    private SlidingMenu mSlidingMenu;
    /**
     * Both keep their defaults, null and false, when the fragment is created without arguments, as
     * instantiateForCategories does.
     */
    private String mSearchPhrase;
    private boolean mIsSearchFilter;
    private RangeSeekBar<Integer> mDateRangeSeekBar;
    /**
     * Month names from the default locale, read with indices 0 to 11 only, because every index is
     * taken modulo 12.
     */
    private String[] mMonths;
    /**
     * Year of the earliest publish date. Every seek bar value is a number of months counted from
     * January of this year, for both ends of the range.
     */
    private int mYearFrom;
    /**
     * Current year. Together with mMonthTo it fixes the last month the seek bar can reach.
     */
    private int mYearTo;
    private int mMonthFrom;
    private int mMonthTo;
    /**
     * A dialog on phone screens and a popup anchored to its button otherwise, as chosen in
     * initDatePickerOverlays.
     */
    private DatePickerOverlay mDateFromPickerOverlay;
    private DatePickerOverlay mDateToPickerOverlay;
    /**
     * Arrow icons that turn to 180 degrees while their picker is open and back to 0 when it
     * closes. They are hidden on phone screens.
     */
    private View mDateFromButtonIcon;
    private View mDateToButtonIcon;

    /**
     * Instantiates fragment for the category selection.
     */
    public static FilterOverlayFragment instantiateForCategories(Context context) {
        // No arguments are set here, so initArguments leaves mIsSearchFilter false and
        // mSearchPhrase null.
        return (FilterOverlayFragment) FilterOverlayFragment.instantiate(context,
                FilterOverlayFragment.class.getName());
    }

    /**
     * Instantiates fragment for the search filter with the search phrase {@param searchPhrase}.
     */
    public static FilterOverlayFragment instantiateWithSearchPhrase(Context context, String searchPhrase) {
        FilterOverlayFragment fragment = (FilterOverlayFragment) FilterOverlayFragment.instantiate(
                context, FilterOverlayFragment.class.getName());

        // The flag and the phrase travel in the arguments Bundle, so initArguments can read them
        // again in onCreate.
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_SEARCH_FILTER, true);
        args.putString(BUNDLE_KEY_SEARCH_PHRASE, searchPhrase);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dates must be known here, before onCreateView, because the seek bar bounds and the
        // initial button texts are computed from them.
        initArguments();
        initFilterDates();
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mIsSearchFilter = args.getBoolean(BUNDLE_KEY_IS_SEARCH_FILTER);
            mSearchPhrase = args.getString(BUNDLE_KEY_SEARCH_PHRASE);
        }
    }

    private void initFilterDates() {
        initYearTo();
        initYearFrom();
    }

    /**
     * Stores the current month and year as the upper end of the range. Only MONTH and YEAR are
     * read back from the calendar.
     */
    private void initYearTo() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int currentMonth = cal.get(Calendar.MONTH);
        int currentYear = cal.get(Calendar.YEAR);

        mMonthTo = currentMonth;
        mYearTo = currentYear;
    }

    /**
     * Keeps the month and year of the earliest publish date as the lower end of the range. For
     * example, 14 March 2010 gives mMonthFrom 2 and mYearFrom 2010.
     */
    private void initYearFrom() {
        Calendar cal = Calendar.getInstance();
        Date firstPublishDate = getEarliestPublishDate();

        cal.clear();
        cal.setTime(firstPublishDate);

        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        mMonthFrom = month;
        mYearFrom = year;
    }

    /**
     * When the query throws SQLException, the range starts from a fixed date built with year 2000,
     * month index 0 and day 1, so the panel can still open.
     */
    private Date getEarliestPublishDate() {
        try {
            return DatabaseHelper.getEarliestPublishDate();
        } catch (SQLException e) {
            return Utils.createDate(2000, 0, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.filter_overlay_fragment, container, false);

        initViews(view);

        return view;
    }

    /**
     * Order matters here. The sliding menu and layout container must exist before the container is
     * registered as ignored. mMonths must exist before initDateRangeButtons writes the texts. The
     * buttons must exist before the popups anchored to them. The seek bar must exist before
     * handleInitDatePickerOverlays and the async filter load read its selected values.
     */
    private void initViews(View view) {
        initSlidingMenu();
        initLayoutContainer(view);
        addLayoutContainerToSlidingMenuAsIgnored();
        initMonths();
        handleInitBackgroundBitmapAsync(view);
        initScrollViewTouchListener(view);
        initRotatingIcons(view);
        initDateRangeButtons(view);
        initOtherButtons(view);
        initRangeSeekBars(view);
        handleInitDatePickerOverlays(view);
        handleAnimateViewsInAfterLayoutIsPrepared(view);
        tryApplyCurrentFilterToViewsAsync();
    }

    private void initSlidingMenu() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            mSlidingMenu = ((MainActivity) activity).getSlidingMenu();
        }
    }

    private void initLayoutContainer(View view) {
        mLayoutContainer = view.findViewById(R.id.filter_overlay_fragment_layout);
    }

    private void addLayoutContainerToSlidingMenuAsIgnored() {
        if (mSlidingMenu != null) {
            mSlidingMenu.addIgnoredView(mLayoutContainer);
        }
    }

    private void initMonths() {
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String[] months = dateFormatSymbols.getMonths();

        mMonths = months;
    }

    private void handleInitBackgroundBitmapAsync(View view) {
        // The screenshot is taken right away, during onCreateView. The blur waits for layout,
        // because cropping needs the measured width and height of mBackgroundImage.
        final Bitmap screenShot = getScreenshotBitmap();
        mBackgroundImage =
                (ImageView) view.findViewById(R.id.filter_overlay_fragment_background_image);
        UiUtils.waitForLayoutPrepared(mBackgroundImage, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                initBackgroundBitmapAsync(screenShot);
            }
        });
    }

    /**
     * Falls back to a plain coloured, display-sized bitmap when ImageUtils throws
     * ScreenViewIsNullException.
     */
    private Bitmap getScreenshotBitmap() {
        try {
            return ImageUtils.getScreenshotBitmap(getActivity());
        } catch (ScreenViewIsNullException e) {
            return createPlainBackgroundBitmap(getResources());
        }
    }

    /**
     * Cropping and blurring run off the main thread through Utils.executeBackgroundTask. Only
     * onPostExecute, which AsyncTask runs on the main thread, touches the ImageView.
     */
    private void initBackgroundBitmapAsync(final Bitmap screenshot) {
        final Resources resources = getResources();
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return createBackgroundBitmap(resources, screenshot);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                setBackgroundImageWithFadeAnimation(bitmap);
            }

        };

        Utils.executeBackgroundTask(task);
    }

    /**
     * Any exception from cropping, scaling or blurring, for instance a crop area that does not fit
     * inside the screenshot, yields the plain coloured bitmap instead.
     */
    private Bitmap createBackgroundBitmap(Resources resources, Bitmap screenshot) {
        try {
            return createBlurredBackgroundBitmap(screenshot);
        } catch (Exception e) {
            return createPlainBackgroundBitmap(resources);
        }
    }

    /**
     * The crop is scaled to a quarter of its width and height, without filtering, before the blur
     * with parameter 5 runs. The blur therefore works on a sixteenth of the pixels; for example,
     * 1080x800 becomes 270x200.
     */
    private Bitmap createBlurredBackgroundBitmap(Bitmap screenshot) throws Exception {
        screenshot = getCroppedBackgroundBitmap(screenshot);
        Bitmap blurredBitmap = Blur.getBitmapBlurredWithMath(
                Bitmap.createScaledBitmap(
                        screenshot,
                        screenshot.getWidth() / 4,
                        screenshot.getHeight() / 4,
                        false),
                5);
        return blurredBitmap;
    }

    /**
     * Keeps the bottom strip of the screenshot that lies behind the overlay. With a decor view
     * 1920 pixels high and an overlay 800 high, rows 1120 to 1919 are copied, as wide as the
     * background image.
     */
    private Bitmap getCroppedBackgroundBitmap(Bitmap screenshot) {
        int screenHeight = getActivity().getWindow().getDecorView().getHeight();
        int overlayHeight = mBackgroundImage.getHeight();
        return Bitmap.createBitmap(
                screenshot,
                0,
                screenHeight - overlayHeight,
                mBackgroundImage.getWidth(),
                overlayHeight);
    }

    /**
     * Builds a display-sized RGB_565 bitmap and hands it to ImageUtils.createColoredBitmap with
     * the toolbar background colour. Used whenever no screenshot or blur is available.
     */
    private Bitmap createPlainBackgroundBitmap(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.RGB_565);
        bitmap = ImageUtils.createColoredBitmap(
                bitmap,
                res.getColor(R.color.kiosk_toolbar_background));

        return bitmap;
    }

    private void setBackgroundImageWithFadeAnimation(Bitmap backgroundBitmap) {
        mBackgroundImage.setImageBitmap(backgroundBitmap);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        mBackgroundImage.startAnimation(anim);
    }

    /**
     * A press anywhere on the scroll view closes any open date picker. Every event also goes to a
     * GestureDetector, whose MovementGestureHandler reports swipes back to this fragment as its
     * MovementGestureListener.
     */
    private void initScrollViewTouchListener(View view) {
        View scrollView = view.findViewById(R.id.filter_overlay_fragment_scroll_view);
        final GestureDetector gestureDetector = new GestureDetector(
                mContext,
                new MovementGestureHandler(this));
        View.OnTouchListener scrollViewTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleDismissDatePickerOverlays(event);
                // The detector's result becomes the touch listener's result. A true value consumes
                // the event, so the scroll view's own handling of that event does not run.
                return gestureDetector.onTouchEvent(event);
            }
        };
        scrollView.setOnTouchListener(scrollViewTouchListener);
    }

    private void handleDismissDatePickerOverlays(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            dismissDatePickerOverlays();
        }
    }

    private void dismissDatePickerOverlays() {
        dismissDatePickerOverlayIfNeeded(mDateFromPickerOverlay, mDateFromButtonIcon);
        dismissDatePickerOverlayIfNeeded(mDateToPickerOverlay, mDateToButtonIcon);
    }

    /**
     * The icon is rotated back before the picker is dismissed. A picker that is not showing is
     * left alone, which lets this run on every press.
     */
    private void dismissDatePickerOverlayIfNeeded(DatePickerOverlay datePickerOverlay,
            View buttonIcon) {
        if (datePickerOverlay.isShowing()) {
            rotateIcon(buttonIcon, 0);
            datePickerOverlay.dismiss();
        }
    }

    /**
     * ViewPropertyAnimator starts by itself without a start call. The overshoot interpolator
     * swings the arrow slightly past the target angle before it settles.
     */
    private void rotateIcon(View view, int rotation) {
        view.animate()
                .rotation(rotation)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.overshoot));
    }

    /**
     * Icons are GONE on phone screens, where initDatePickerOverlays uses dialogs. rotateIcon still
     * animates the hidden views there.
     */
    private void initRotatingIcons(View view) {
        boolean isPhoneScreen = Utils.isPhoneScreen();

        mDateFromButtonIcon = view.findViewById(
                R.id.filter_overlay_fragment_date_from_button_icon);
        mDateToButtonIcon = view.findViewById(
                R.id.filter_overlay_fragment_date_to_button_icon);

        mDateFromButtonIcon.setVisibility(isPhoneScreen ? View.GONE : View.VISIBLE);
        mDateToButtonIcon.setVisibility(isPhoneScreen ? View.GONE : View.VISIBLE);
    }

    private void initDateRangeButtons(View view) {
        mDateFromButton = (Button) view.findViewById(R.id.filter_overlay_fragment_date_from_button);
        mDateToButton = (Button) view.findViewById(R.id.filter_overlay_fragment_date_to_button);

        // Texts are set from the full range bounds rather than from the seek bar, because the bar
        // is only created later in initViews.
        setDateRangeTexts(getDateRangeSeekBarMinValue(), getDateRangeSeekBarMaxValue());

        mDateFromButton.setOnClickListener(this);
        mDateToButton.setOnClickListener(this);
    }

    /**
     * The lower bound is simply mMonthFrom, because the earliest month always lies in year
     * mYearFrom, that is, zero whole years from the base.
     */
    private int getDateRangeSeekBarMinValue() {
        return mMonthFrom;
    }

    private int getDateRangeSeekBarMaxValue() {
        return calcDateRangeSeekBarMaxValue(mYearTo, mYearFrom, mMonthTo);
    }

    /**
     * Both ends decode the same index: year = value / 12 + mYearFrom, month = value % 12. With
     * mYearFrom 2010, value 26 gives month index 2 of 2012, shown as the March name followed by
     * 2012.
     */
    private void setDateRangeTexts(int fromValue, int toValue) {
        int yearFrom = getYearFromAsInt(fromValue);
        int yearTo = getYearToAsInt(toValue);
        int monthFrom = getMonthFromAsInt(fromValue);
        int monthTo = getMonthToAsInt(toValue);

        mDateFromButton.setText(mMonths[monthFrom] + " " + yearFrom);
        mDateToButton.setText(mMonths[monthTo] + " " + yearTo);
    }

    private int getYearFromAsInt(int fromValue) {
        return (fromValue / 12) + mYearFrom;
    }

    /**
     * Also based on mYearFrom, not mYearTo, because both seek bar ends count months from the same
     * January.
     */
    private int getYearToAsInt(int toValue) {
        return (toValue / 12) + mYearFrom;
    }

    private int getMonthFromAsInt(int fromValue) {
        return fromValue % 12;
    }

    private int getMonthToAsInt(int toValue) {
        return toValue % 12;
    }

    private void initOtherButtons(View view) {
        View closeButton = view.findViewById(R.id.filter_overlay_fragment_close_button);
        View resetButton = view.findViewById(R.id.filter_overlay_fragment_reset_button);
        View applyButton = view.findViewById(R.id.filter_overlay_fragment_apply_button);
        closeButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    private void initRangeSeekBars(View view) {
        initDateRangeSeekBar(view, R.id.filter_overlay_fragment_date_seekbar_container);
    }

    /**
     * Starts with both thumbs at the ends, selecting the whole period from the earliest publish
     * month to the current month.
     */
    private void initDateRangeSeekBar(View view, int idContainer) {
        int min = getDateRangeSeekBarMinValue();
        int max = getDateRangeSeekBarMaxValue();

        mDateRangeSeekBar = createRangeSeekBar(DATE_RANGE_SEEKBAR_TAG, min, max);
        mDateRangeSeekBar.setId(R.id.filter_overlay_date_range_seekbar);

        addRangeSeekBarToLayout(view, idContainer, mDateRangeSeekBar);
        setDateRangeSeekBarMinAndMaxValue(min, max);
    }

    /**
     * Notifying while dragging makes onRangeSeekBarValuesChanged update the button texts and
     * pickers live as a thumb moves, not only on release.
     */
    private RangeSeekBar<Integer> createRangeSeekBar(String tag, int min, int max) {
        RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<>(min, max, getActivity());
        rangeSeekBar.setTag(tag);
        rangeSeekBar.setRangeColor(getResources().getColor(R.color.active));
        rangeSeekBar.setNoRangeColor(getResources().getColor(R.color.white));
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);

        return rangeSeekBar;
    }

    private void addRangeSeekBarToLayout(View view, int idContainer, RangeSeekBar<Integer> rangeSeekBar) {
        ViewGroup container = (ViewGroup) view.findViewById(idContainer);
        // 20 dp converted to pixels, for example 40 px at density 2.0. It is applied to the left,
        // top and right, with no bottom margin.
        int extraMargin = (int) (PMXApplication.getDisplayMetrics().density * 20);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(extraMargin, extraMargin, extraMargin, 0);
        container.addView(rangeSeekBar, params);
    }

    private void setDateRangeSeekBarMinAndMaxValue(int min, int max) {
        mDateRangeSeekBar.setSelectedMinValue(min);
        mDateRangeSeekBar.setSelectedMaxValue(max);
    }

    private void handleInitDatePickerOverlays(View view) {
        initDatePickerOverlays(view);
        // The pickers open on the seek bar selection. The from date uses day 1 and the to date
        // uses day 28, a day that exists in every month.
        mDateFromPickerOverlay.setSelectedDate(getSelectedYearFromAsInt(), getSelectedMonthFromAsInt(), 1);
        mDateToPickerOverlay.setSelectedDate(getSelectedYearToAsInt(), getSelectedMonthToAsInt(), 28);
    }

    /**
     * Phones get one FilterDatePickerDialog per date. Larger screens get a DatePickerPopup
     * anchored to its button, plus a listener that grows the panel to make room for the popup.
     */
    private void initDatePickerOverlays(View view) {
        boolean phoneScreen = Utils.isPhoneScreen();

        if (phoneScreen) {
            mDateFromPickerOverlay = new FilterDatePickerDialog(mContext, createDateFromChangedListener());
            mDateToPickerOverlay = new FilterDatePickerDialog(mContext, createDateToChangedListener());
        } else {
            mDateFromPickerOverlay = new DatePickerPopup(mDateFromButton, createDateFromChangedListener());
            mDateToPickerOverlay = new DatePickerPopup(mDateToButton, createDateToChangedListener());

            initOnSizeChangedListener(view);
        }
    }

    /**
     * The container height is read once, after layout, and kept as the base height from before any
     * popup has grown it. Both popups share one listener built from that base.
     */
    private void initOnSizeChangedListener(View view) {
        final View container = view.findViewById(R.id.filter_overlay_fragment_views_container);

        UiUtils.waitForLayoutPrepared(container, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(final View containerView) {
                final int containerHeight = containerView.getHeight();
                final OnSizeChangedListener onSizeChangedListener =
                        createOnSizeChangedListener(container, containerHeight);
                ((DatePickerPopup) mDateFromPickerOverlay).setOnSizeChangedListener(onSizeChangedListener);
                ((DatePickerPopup) mDateToPickerOverlay).setOnSizeChangedListener(onSizeChangedListener);
            }
        });
    }

    /**
     * When a popup reports a positive height, the container becomes base + popup + buttons row;
     * for example, 600 + 300 + 80 = 980. The buttons then slide down by 300 to sit below the
     * popup. A height of 0 sets the container to its current height and slides the buttons back to
     * 0, unless shouldAnimateButtonsBelowPickerPopup returns false.
     */
    private OnSizeChangedListener createOnSizeChangedListener(final View container,
            final int containerHeight) {
        return new OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                int heightToSet = container.getHeight();
                final View buttonsContainer = container.findViewById(
                        R.id.filter_overlay_fragment_buttons_container);
                int buttonsContainerHeight = buttonsContainer.getHeight();

                if (height > 0) {
                    heightToSet = containerHeight + height + buttonsContainerHeight;
                }

                UiUtils.setViewHeight(container, heightToSet);
                handleAnimateButtonsBelowPickerPopup(buttonsContainer, height);
            }
        };
    }

    private void handleAnimateButtonsBelowPickerPopup(View buttonsContainer,int height) {
        if (shouldAnimateButtonsBelowPickerPopup(height)) {
            buttonsContainer.animate()
                    .translationY(height)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.accelerate_decelerate));
        }
    }

    /**
     * Returns false only for height 0 while a popup is still showing. Every positive height
     * animates.
     */
    private boolean shouldAnimateButtonsBelowPickerPopup(int height) {
        // we need to check if we first have to dismiss the date picker popup before we animate the buttons
        // e.g. height is 0 when the date picker is dismissed which leads to an unwanted animation of the buttons
        return !((height == 0) && (mDateFromPickerOverlay.isShowing() || mDateToPickerOverlay.isShowing()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A picked month is accepted when its first day lies before the last day of the selected to
     * month, so the from end may equal the to month. A rejected pick changes neither the seek bar
     * nor the button text.
     */
    private DatePicker.OnDateChangedListener createDateFromChangedListener() {
        return new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int selectedYear, int selectedMonth,
                    int dayOfMonth) {
                // the date must always be before the date to
                if (isDateBeforeDateTo(getDate(selectedYear, selectedMonth, 1))) {
                    // The picked date becomes the shared index. With mYearFrom 2010, March 2012
                    // sets the min thumb to (2012 - 2010) * 12 + 2 = 26.
                    mDateRangeSeekBar.setSelectedMinValue(
                            (selectedYear - mYearFrom) * 12 + selectedMonth);
                    mDateFromButton.setText(mMonths[selectedMonth] + " " + selectedYear);
                }
            }
        };
    }

    /**
     * The argument is the candidate from date. It is compared against the last day of the selected
     * to month, as returned by getSelectedDateTo.
     */
    private boolean isDateBeforeDateTo(Date dateTo) {
        return dateTo.getTime() < getSelectedDateTo().getTime();
    }

    /**
     * A month is accepted when its 28th lies after the first day of the selected from month, so
     * equal from and to months pass. With mYearFrom 2010, June 2011 sets the max thumb to 12 + 5 =
     * 17.
     */
    private DatePicker.OnDateChangedListener createDateToChangedListener() {
        return new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int selectedYear, int selectedMonth,
                    int dayOfMonth) {
                // the date must always be after the date from
                if (isDateAfterDateFrom(getDate(selectedYear, selectedMonth, 28))) {
                    mDateRangeSeekBar.setSelectedMaxValue(
                            (selectedYear - mYearFrom) * 12 + selectedMonth);
                    mDateToButton.setText(mMonths[selectedMonth] + " " + selectedYear);
                }
            }
        };
    }

    /**
     * The argument is the candidate to date. The comparison is strict against day 1 of the
     * selected from month.
     */
    private boolean isDateAfterDateFrom(Date dateTo) {
        return dateTo.getTime() > getSelectedDateFrom().getTime();
    }

    // an animation views in needs to be done after the layout is prepared
    // for example it needs the views measured
    private void handleAnimateViewsInAfterLayoutIsPrepared(final View view) {
        UiUtils.waitForLayoutPrepared(view, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                // mViewsContainer and mBackgroundOverlay are looked up only here, after the first
                // layout pass of the root view.
                initViewsToAnimate(view);
                animateViewsIn();
            }
        });
    }

    private void initViewsToAnimate(View view) {
        initViewsContainer(view);
        initBackgroundOverlay(view);
    }

    private void initViewsContainer(View view) {
        mViewsContainer = view.findViewById(R.id.filter_overlay_fragment_views_container);
    }

    private void initBackgroundOverlay(View view) {
        mBackgroundOverlay = view.findViewById(R.id.filter_overlay_fragment_background_overlay);
        // 0.8 is the overlay's resting alpha. The fade-in animation runs on top of it, so the
        // blurred image stays partly visible beneath.
        mBackgroundOverlay.setAlpha(0.8f);
    }

    private void animateViewsIn() {
        animateBackgroundIn();
        animateViewsContainerIn();
    }

    public void animateBackgroundIn() {
        Animation anim =
                AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        mBackgroundOverlay.startAnimation(anim);
    }

    private void animateViewsContainerIn() {
        Animation anim =
                AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
        mViewsContainer.startAnimation(anim);
    }

    /**
     * Loads the stored CategorySelection in the background. onTaskFinished then moves the seek bar
     * and texts to its filter dates, replacing the full range set during initViews.
     */
    private void tryApplyCurrentFilterToViewsAsync() {
        AutomaticInvokerTaskListener<CategorySelection> taskListener =
                new AutomaticInvokerTaskListener<CategorySelection>() {
                    @Override
                    public void onTaskFinished(CategorySelection currentCategorySelection) {
                        tryApplyCurrentFilterToViews(currentCategorySelection);
                    }
                };
        AsyncDatabaseHelper.getCurrentCategorySelection(taskListener);
    }

    /**
     * A selection without filter dates makes its date getters throw DateNotSetException. The
     * exception is logged as a warning and the full range stays selected.
     */
    private void tryApplyCurrentFilterToViews(CategorySelection currentCategorySelection) {
        try  {
            applyCurrentFilterToViews(currentCategorySelection);
        } catch (DateNotSetException e) {
            Log.w(LOG_TAG, ":: tryApplyCurrentFilterToViews ::" + e.getMessage());
        }
    }

    private void applyCurrentFilterToViews(CategorySelection currentCategorySelection)
            throws DateNotSetException {
        Calendar cal = Calendar.getInstance();

        cal.setTime(currentCategorySelection.getFilterDateFrom());
        int monthFrom = cal.get(Calendar.MONTH);
        int yearFrom = cal.get(Calendar.YEAR);

        cal.setTime(currentCategorySelection.getFilterDateTo());
        int monthTo = cal.get(Calendar.MONTH);
        int yearTo = cal.get(Calendar.YEAR);

        // Stored dates convert to the shared index relative to January of mYearFrom. For example,
        // August 2012 with mYearFrom 2010 gives 24 + 7 = 31.
        int absMonthFrom = (yearFrom - mYearFrom) * 12 + monthFrom;
        int absMonthTo = (yearTo - mYearFrom) * 12 + monthTo;

        setDateRangeSeekBarMinAndMaxValue(absMonthFrom, absMonthTo);
        setDateRangeTexts(absMonthFrom, absMonthTo);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. All five buttons share this fragment as their click listener, and
        // other ids are ignored.
        switch (view.getId()) {
            case R.id.filter_overlay_fragment_close_button:
                onClickCloseFilter();
                break;

            case R.id.filter_overlay_fragment_reset_button:
                onClickResetFilter();
                break;

            case R.id.filter_overlay_fragment_apply_button:
                onClickApplyFilter();
                break;

            case R.id.filter_overlay_fragment_date_from_button:
                onClickChooseDateFrom();
                break;

            case R.id.filter_overlay_fragment_date_to_button:
                onClickChooseDateTo();
                break;

            default:
                break;
        }
    }

    private void onClickCloseFilter() {
        closeWithAnimation();
    }

    /**
     * Open pickers are dismissed first, then the panel animates out. The fragment itself is
     * removed only when the background fade ends and calls close().
     */
    private void closeWithAnimation() {
        dismissDatePickerOverlays();
        animateViewsOut();
    }

    private void animateViewsOut() {
        animateBackgroundOut();
        animateViewsContainerOut();
    }

    /**
     * One Animation object drives both the image and the overlay after a 50 ms start offset. Its
     * end listener calls close().
     */
    private void animateBackgroundOut() {
        Animation anim =
                AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        anim.setStartOffset(50);
        anim.setAnimationListener(new BaseAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                // we close the fragment, after the fragment is still displayed
                // with the animation
                close();
            }
        });
        mBackgroundImage.startAnimation(anim);
        mBackgroundOverlay.startAnimation(anim);
    }

    /**
     * The background views are set GONE so that, once the non-filled fade ends, they do not snap
     * back to full opacity before popBackStack takes effect. FilterClosedEvent is posted
     * afterwards.
     */
    private void close() {
        mBackgroundImage.setVisibility(View.GONE);
        mBackgroundOverlay.setVisibility(View.GONE);
        getFragmentManager().popBackStack();
        EventBusProvider.getInstance().post(new FilterClosedEvent());
    }

    /**
     * Fill after keeps the container at its slid-out position after the animation ends, until the
     * fragment is popped.
     */
    private void animateViewsContainerOut() {
        Animation anim =
                AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        mViewsContainer.startAnimation(anim);
    }

    private void onClickResetFilter() {
        resetFilterInDatabaseAsync();
    }

    /**
     * The database reset runs first. The thumbs are reset, the panel closed and
     * FilterResettedEvent posted only once the task finishes.
     */
    private void resetFilterInDatabaseAsync() {
        AutomaticInvokerTaskListener<Void> taskListener = new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                handleFilterInDatabaseResetted();
            }
        };
        AsyncDatabaseHelper.resetFilterParams(taskListener);
    }

    private void handleFilterInDatabaseResetted() {
        resetFilter();
        closeWithAnimation();
        EventBusProvider.getInstance().post(new FilterResettedEvent());
    }

    /**
     * Moves both thumbs back to the earliest publish month and the current month.
     */
    private void resetFilter() {
        setDateRangeSeekBarMinAndMaxValue(
                getDateRangeSeekBarMinValue(), getDateRangeSeekBarMaxValue());
    }

    /**
     * The dates are read from the seek bar at click time and captured in filterParams, so later
     * thumb moves cannot change what is saved or posted. The analytics event is logged at once,
     * not after the database write.
     */
    private void onClickApplyFilter() {
        final FilterParams filterParams =
                new FilterParams(getSelectedDateFrom(), getSelectedDateTo());
        AutomaticInvokerTaskListener<Void> taskListener = new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                handleFilterInDatabaseApplied(filterParams);
            }
        };
        AsyncDatabaseHelper.updateFilterParamsOfCurrentCategorySelection(filterParams, taskListener);
        AnalyticsHelper.logEvent("kiosk_apply_filter");
    }

    /**
     * When the selection spans the full range, DeactivateFilterIconEvent is posted before the
     * panel closes and FilterAppliedEvent carries the saved params.
     */
    private void handleFilterInDatabaseApplied(FilterParams filterParams) {
        deactivateFilterIconIfNeeded();
        closeWithAnimation();
        EventBusProvider.getInstance().post(new FilterAppliedEvent(filterParams));
    }

    /**
     * First day of the selected from month, the lower bound used for saving and for the to-date
     * check.
     */
    private Date getSelectedDateFrom() {
        int year = getSelectedYearFromAsInt();
        int month = getSelectedMonthFromAsInt();
        int day = 1;
        return getDate(year, month, day);
    }

    private int getSelectedYearFromAsInt() {
        int fromValue = mDateRangeSeekBar.getSelectedMinValue();
        return getYearFromAsInt(fromValue);
    }

    private int getSelectedMonthFromAsInt() {
        int fromValue = mDateRangeSeekBar.getSelectedMinValue();
        return getMonthFromAsInt(fromValue);
    }

    private Date getDate(int year, int month, int day) {
        return Utils.createDate(year, month, day);
    }

    /**
     * Last day of the selected to month. getActualMaximum runs after YEAR and MONTH are set, so
     * February 2012 gives 29 and February 2013 gives 28.
     */
    private Date getSelectedDateTo() {
        Calendar cal = Calendar.getInstance();
        // Cleared so that today's day of the month (say the 31st) cannot carry the month over.
        cal.clear();

        cal.set(Calendar.YEAR, getSelectedYearToAsInt());
        cal.set(Calendar.MONTH, getSelectedMonthToAsInt());
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    private int getSelectedYearToAsInt() {
        int toValue = mDateRangeSeekBar.getSelectedMaxValue();
        return getYearToAsInt(toValue);
    }

    private int getSelectedMonthToAsInt() {
        int toValue = mDateRangeSeekBar.getSelectedMaxValue();
        return getMonthToAsInt(toValue);
    }

    private void deactivateFilterIconIfNeeded() {
        if (isMinAndMaxDateSelected()) {
            EventBusProvider.getInstance().post(new DeactivateFilterIconEvent());
        }
    }

    /**
     * True when both thumbs sit at the range ends; for example, values 2 and 52 for March 2010 to
     * May 2014.
     */
    private boolean isMinAndMaxDateSelected() {
        int minValue = mDateRangeSeekBar.getSelectedMinValue();
        int maxValue = mDateRangeSeekBar.getSelectedMaxValue();
        int absoluteMinValue = getDateRangeSeekBarMinValue();
        int absoluteMaxValue = getDateRangeSeekBarMaxValue();

        return (minValue == absoluteMinValue) && (maxValue == absoluteMaxValue);
    }

    private void onClickChooseDateFrom() {
        toggleDateFromPickerOverlay();
    }

    /**
     * Picker bounds are recomputed on each open so they follow the current selection: from January
     * 1 of mYearFrom to December 31 of the selected to year. The month-level rule is kept by the
     * date listener, not by these bounds.
     */
    private void toggleDateFromPickerOverlay() {
        if (mDateFromPickerOverlay.isShowing()) {
            mDateFromPickerOverlay.dismiss();
            rotateIcon(mDateFromButtonIcon, 0);
        } else {
            mDateFromPickerOverlay.setMinDate(getDate(mYearFrom, 0, 1).getTime());
            mDateFromPickerOverlay.setMaxDate(getDate(getSelectedYearToAsInt(), 11, 31).getTime());
            mDateFromPickerOverlay.show();
            rotateIcon(mDateFromButtonIcon, 180);
        }
    }

    private void onClickChooseDateTo() {
        toggleDateToPickerOverlay();
    }

    /**
     * Mirrors the from toggle. Bounds run from January 1 of the selected from year to December 31
     * of the current year mYearTo.
     */
    private void toggleDateToPickerOverlay() {
        if (mDateToPickerOverlay.isShowing()) {
            mDateToPickerOverlay.dismiss();
            rotateIcon(mDateToButtonIcon, 0);
        } else {
            mDateToPickerOverlay.setMinDate(getDate(getSelectedYearFromAsInt(), 0, 1).getTime());
            mDateToPickerOverlay.setMaxDate(getDate(mYearTo, 11, 31).getTime());
            mDateToPickerOverlay.show();
            rotateIcon(mDateToButtonIcon, 180);
        }
    }

    /**
     * Fires on every drag step. It keeps both button texts and both pickers on the new thumbs,
     * using day 1 for the from picker and day 28 for the to picker, as
     * handleInitDatePickerOverlays does.
     */
    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue,
            Integer maxValue) {
        if (bar.getTag() == DATE_RANGE_SEEKBAR_TAG) {
            setDateRangeTexts(minValue, maxValue);
            mDateFromPickerOverlay.setSelectedDate(
                    getYearFromAsInt(minValue), getMonthFromAsInt(minValue), 1);
            mDateToPickerOverlay.setSelectedDate(
                    getYearToAsInt(maxValue), getMonthToAsInt(maxValue), 28);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * A downward swipe on the scroll view closes the panel the same way the close button does.
     */
    @Override
    public void onSwipedDown() {
        closeWithAnimation();
    }

    @Override
    public void onSwipedUp() {
        // ignored
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // The bus registration and the sliding menu ignore entry are made here and undone in
        // onPause, so they stay paired across pauses. The ignored view keeps the sliding menu from
        // taking touches on the panel.
        super.onResume();
        tryRegisterEventBus();
        addLayoutContainerToSlidingMenuAsIgnored();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
        removeLayoutContainerFromSlidingMenuAsIgnored();
    }

    private void removeLayoutContainerFromSlidingMenuAsIgnored() {
        if (mSlidingMenu != null) {
            mSlidingMenu.removeIgnoredView(mLayoutContainer);
        }
    }

    /**
     * Lets other components close the overlay through the event bus, while this fragment is
     * registered between onResume and onPause.
     */
    @Subscribe
    public void onCloseFilterOverlay(CloseFilterOverlayEvent event) {
        closeWithAnimation();
    }

    /**
     * Months from January of yearFrom to monthTo of yearTo. An earliest date of March 2010 and a
     * current month of May 2014 give (2014 - 2010) * 12 + 4 = 52.
     */
    private int calcDateRangeSeekBarMaxValue(int yearTo, int yearFrom, int monthTo) {
        return (yearTo - yearFrom) * 12 + monthTo;
    }

}
