package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.FilterOverlayFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * View helpers shared by activities, fragments and adapters: screen orientation rules, system bar
 * colours, sizes, positions, keyboard, text styling and web view setup.
 */
public class UiUtils {

    private static final String LOG_TAG = UiUtils.class.getSimpleName();

    private static final String ELLIPSIS = "\u2026";

    /**
     * The kiosk is portrait-only on phones and follows the device on tablets.
     */
    public static void applyAppScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(Utils.isPhoneScreen()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The reader follows the branding: with only one orientation enabled it is held there,
     * otherwise it follows the device.
     */
    public static void applyReaderScreenOrientation(Activity activity) {
        boolean isPortraitEnabled = Branding.getBoolean("reader_orientation_portrait_enabled");
        boolean isLandscapeEnabled = Branding.getBoolean("reader_orientation_landscape_enabled");

        if (isPortraitEnabled && !isLandscapeEnabled) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (isLandscapeEnabled && !isPortraitEnabled) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static void setStatusAndNavigationBarColorIfAboveKitkat(Activity activity) {
        setStatusAndNavigationBarColorIfAboveKitkat(activity,
                activity.getResources().getColor(R.color.kiosk_toolbar_background));
    }

    public static void setStatusAndNavigationBarColorIfAboveKitkat(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
    }

    /**
     * On a light status bar the status icons are switched to dark so they stay readable.
     */
    public static void setLightStatusBarIfNeeded(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (isLightColor(activity.getWindow().getStatusBarColor())) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    private static boolean isLightColor(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return Color.alpha(color) > 0 && brightness > 160;
    }

    /**
     * Dialogs fill the width on phones and take three quarters of the shorter side on tablets.
     */
    public static int getDialogScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (Utils.isPhoneScreen()) {
            return metrics.widthPixels;
        }
        return Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
    }

    public static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /**
     * Calls the listener once the view has a size: at once when it is already laid out, otherwise
     * after its next layout pass.
     */
    public static void waitForLayoutPrepared(final View view, final LayoutPreparedListener listener) {
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            listener.onLayoutPrepared(view);
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onLayoutPrepared(view);
            }
        });
    }

    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Places the view through its margins, so its translation stays free for animations.
     */
    public static void setPosition(View view, int x, int y) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
    }

    /**
     * Tints the view's icon: an image view's image, a text view's text (icon font), the children
     * of a layout, and any other view's background.
     */
    public static void setColor(View view, int color) {
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setColor(group.getChildAt(i), color);
            }
        } else if (view.getBackground() != null) {
            setColor(view.getBackground(), color);
        }
    }

    /**
     * The drawable keeps its shape and alpha and takes the colour.
     */
    public static void setColor(Drawable drawable, int color) {
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * @param alpha 0 (transparent) to 255 (opaque)
     */
    public static void setBackgroundAlpha(View view, int alpha) {
        Drawable background = view.getBackground();
        if (background != null) {
            background.mutate().setAlpha(alpha);
        }
    }

    public static void setCheckBoxColor(CheckBox checkBox, int buttonDrawableResId, int color) {
        Drawable buttonDrawable = checkBox.getResources().getDrawable(buttonDrawableResId).mutate();
        buttonDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        checkBox.setButtonDrawable(buttonDrawable);
        checkBox.setTextColor(color);
    }

    public static void setTextBold(TextView textView) {
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
    }

    /**
     * Makes only the first occurrence of boldPart bold; without it the text stays as it is.
     */
    public static void setTextBold(TextView textView, String boldPart) {
        String text = textView.getText().toString();
        int start = TextUtils.isEmpty(boldPart) ? -1 : text.indexOf(boldPart);
        if (start >= 0) {
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + boldPart.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
    }

    /**
     * Shows about charCount characters of the result's text around the first hit of the search
     * phrase, with the hits in bold and an ellipsis where the text was cut.
     */
    public static void prepareTextViewForSearchResult(SearchResult searchResult, TextView textView, int charCount) {
        String text = searchResult.mArticleText == null ? "" : searchResult.mArticleText.trim();
        String phrase = searchResult.mSearchPhrase == null ? "" : searchResult.mSearchPhrase.trim();
        int hit = phrase.isEmpty() ? -1 : text.toLowerCase(Locale.getDefault()).indexOf(phrase.toLowerCase(Locale.getDefault()));

        int start = hit < 0 ? 0 : Math.max(0, hit - Math.max(0, charCount - phrase.length()) / 2);
        int end = Math.min(text.length(), start + Math.max(charCount, phrase.length()));
        start = Math.max(0, Math.min(start, end - charCount));

        String excerpt = (start > 0 ? ELLIPSIS : "") + text.substring(start, end)
                + (end < text.length() ? ELLIPSIS : "");

        SpannableString spannable = new SpannableString(excerpt);
        if (!phrase.isEmpty()) {
            String lowerExcerpt = excerpt.toLowerCase(Locale.getDefault());
            String lowerPhrase = phrase.toLowerCase(Locale.getDefault());
            int index = lowerExcerpt.indexOf(lowerPhrase);
            while (index >= 0) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + phrase.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = lowerExcerpt.indexOf(lowerPhrase, index + phrase.length());
            }
        }
        textView.setText(spannable);
    }

    public static void showKeyBoard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void dismissKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of whichever view of the activity has the focus.
     */
    public static void dismissKeyboard(Activity activity) {
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            dismissKeyboard(activity, focusedView);
        }
    }

    /**
     * JavaScript and DOM storage on, pages fitted to the width, zoomable, and links opened inside
     * the view.
     */
    public static void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * The overlay is added on top of the kiosk's middle container, so it is the fragment found
     * there while it is open.
     */
    public static boolean isFilterOverlayFragmentVisible(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentById(R.id.middle_menu_fragment);
        return fragment instanceof FilterOverlayFragment && fragment.isVisible();
    }

    /**
     * Asks the store for the edition's price in the background; a failure reaches the listener's
     * onTaskFailed.
     */
    public static void getPurchaseEditionButtonTextAsync(final String editionProductId,
                                                         AutomaticInvokerTaskListener<String> listener) {
        AutomaticInvokerTask<String> task = new AutomaticInvokerTask<String>(listener) {
            @Override
            protected String doInBackground() throws Exception {
                return InAppBillingHelper.getInstance().getEditionPrice(editionProductId);
            }
        };
        Utils.executeBackgroundTask(task);
    }

    /**
     * The divider of the spinners is private to NumberPicker, so it is set through reflection;
     * where that is not possible the picker keeps its own divider.
     */
    public static void trySetDatePickerDividerColor(DatePicker datePicker, int colorResId) {
        try {
            int color = datePicker.getResources().getColor(colorResId);
            Field dividerField = NumberPicker.class.getDeclaredField("mSelectionDivider");
            dividerField.setAccessible(true);
            for (NumberPicker picker : findNumberPickers(datePicker)) {
                dividerField.set(picker, new ColorDrawable(color));
                picker.invalidate();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: trySetDatePickerDividerColor :: " + e);
        }
    }

    /**
     * The filter picks months, so the day spinner is hidden; the calendar mode has none.
     */
    public static void tryRemoveDayScroller(DatePicker datePicker) {
        try {
            int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
            View daySpinner = datePicker.findViewById(dayId);
            if (daySpinner != null) {
                daySpinner.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: tryRemoveDayScroller :: " + e);
        }
    }

    private static List<NumberPicker> findNumberPickers(View view) {
        List<NumberPicker> pickers = new ArrayList<>();
        if (view instanceof NumberPicker) {
            pickers.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                pickers.addAll(findNumberPickers(group.getChildAt(i)));
            }
        }
        return pickers;
    }
}
