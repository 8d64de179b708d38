/*
 * Builds Intents and starts screens: the reader container, articles, widgets, media players, mail
 * and share choosers, the store page for rating, dialog-style activities, the lock screen and
 * location settings. Reader launches first write navigation-closed and page-adapter values into
 * the shared InstanceStateHelper, so the reader opens in that state. Mail-based launches go
 * through launchMailWithChooser, which shows a toast instead of starting anything when Utils
 * reports no mail client. Dialog launches share getDialogIntent, which puts a header title and
 * icon into the Intent as extras.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.CoverDescriptionActivity;
import com.zaltafen.pmx_client.activities.ImprintActivity;
import com.zaltafen.pmx_client.activities.LoginActivity;
import com.zaltafen.pmx_client.activities.ReviewActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.activities.SharingActivity;
import com.zaltafen.pmx_client.activities.SubscriptionActivity;
import com.zaltafen.pmx_client.activities.VoucherActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewWidgetActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.articles.ArticlesSliderActivity;
import com.zaltafen.pmx_client.mvpviews.lockscreen.LockScreenActivity;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.List;

public class ActivityLauncher {

    /**
     * launchGpsSettings passes this to startActivityForResult, so onActivityResult in the calling
     * activity can match the returned request code against it.
     */
    public static final int REQUEST_CODE_GPS_SETTINGS = 1000;

    private static final String LOG_TAG = ActivityLauncher.class.getSimpleName();

    public static final String GOOGLE_MARKET_URL = "market://details?id=";
    public static final String AMAZON_MARKET_URL = "http://www.amazon.com/gp/mas/dl/android?p=";

    private static final String PREFIX_MAILTO_URL = "mailto:";

    /**
     * The reader starts only inside onTaskFinished, after AsyncDatabaseHelper has delivered the
     * Cover for coverId.
     */
    public static void launchReaderActivityForResultAsync(final Activity activity, long coverId,
            final int requestCode) {
        AsyncDatabaseHelper.getCover(coverId, new AutomaticInvokerTaskListener<Cover>() {
            @Override
            public void onTaskFinished(Cover cover) {
                launchReaderActivityForResult(activity, cover, requestCode);
            }
        });
    }

    public static void launchReaderActivityForResult(Activity activity, Cover cover,
            int requestCode) {
        launchReaderActivityForResult(activity, getReaderIntent(activity, cover), requestCode);
    }

    /**
     * The whole cover travels as a JSON string, and its edition id is added as a separate extra.
     */
    public static Intent getReaderIntent(Context context, Cover cover) {
        Intent intent = new Intent(context, ReaderContainerActivity.class);
        intent.putExtra("intent_key_cover", GsonHelper.parseCoverToJson(cover));
        intent.putExtra("intent_key_edition_id", cover.mEditionId);
        return intent;
    }

    private static void launchReaderActivityForResult(Activity activity, Intent intent,
            int requestCode) {
        // Both state values are written before startActivityForResult, so the reader can read them
        // as it starts. Every for-result reader launch goes through here.
        InstanceStateHelper.getInstance().putBoolean("state_key_is_navigation_open", false);
        InstanceStateHelper.getInstance().putString("state_key_selected_adapter_type",
                ToolbarAdapterType.PAGE.name());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Overloaded by the type of the page argument. An int argument such as 3 selects this
     * page-index version, while a long such as 3L selects the page-id version below. Callers must
     * pass the right primitive type.
     */
    public static void launchReaderActivityOnPageForResult(Activity activity, Cover cover,
            int pageIndex, int requestCode) {
        Intent intent = getReaderIntent(activity, cover);
        intent.putExtra("intent_key_request_code", requestCode);
        intent.putExtra("intent_key_page_index", pageIndex);
        launchReaderActivityForResult(activity, intent, requestCode);
    }

    public static void launchReaderActivityOnPageForResult(Activity activity, Cover cover,
            long pageId, int requestCode) {
        Intent intent = getReaderIntent(activity, cover);
        intent.putExtra("intent_key_request_code", requestCode);
        intent.putExtra("intent_key_page_id", pageId);
        launchReaderActivityForResult(activity, intent, requestCode);
    }


    /**
     * Starts the reader with startActivity rather than for a result. It repeats the same two
     * instance-state writes itself, because it does not go through the private launcher.
     */
    public static void launchArticleActivityBySearch
            (Context context, Cover cover, SearchResult result) {
        Intent readerIntent = getReaderIntent(context, cover);
        readerIntent.putExtra("intent_key_search_result",
                GsonHelper.parseSearchResultToJson(result));
        readerIntent.putExtra("intent_key_language", cover.mLanguage);
        InstanceStateHelper.getInstance().putBoolean("state_key_is_navigation_open", false);
        InstanceStateHelper.getInstance().putString("state_key_selected_adapter_type",
                ToolbarAdapterType.PAGE.name());
        context.startActivity(readerIntent);
    }


    public static void launchMailActivity(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (address.startsWith("mailto:")) address = address.replace("mailto:", "");

        intent.setType("message/*");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});

        context.startActivity(Intent.createChooser(intent, context.getText(R.string
                .email_chooser_text)));
    }

    public static void launchAppSharing(Context context) {
        launchSharing(context, context.getString(R.string.share_app_twitter_body,
                context.getString(R.string.app_name), Utils.getStoreUrl()));
    }

    public static void launchEditionSharing(Context context, String editionName) {
        launchSharing(context, context.getString(R.string.share_edition_twitter_body,
                context.getString(R.string.app_name), editionName, Utils.getStoreUrl()));
    }

    /**
     * Always shown through a chooser titled with share_chooser_text, so the user picks the target
     * app.
     */
    private static void launchSharing(Context context, String body) {
        Intent intent = IntentHelper.getBaseSendTextIntent(body);
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.share_chooser_text)));
    }

    public static void launchMailForAppSharing(Context context) {
        launchMailForSharing(context, context.getString(R.string.share_app_email_body,
                context.getString(R.string.app_name), Utils.getStoreUrl()));
    }

    /**
     * The recipient is left as an empty string, so the user fills it in inside the mail app.
     */
    private static void launchMailForSharing(Context context, String emailBody) {
        Intent emailIntent = IntentHelper.getEmailShareIntent("",
                context.getString(R.string.share_email_subject), emailBody);
        launchMailWithChooser(context, emailIntent);
    }

    private static void launchMailWithChooser(Context context, Intent emailIntent) {
        if (Utils.isMailClientInstalled(context)) {
            context.startActivity(Intent.createChooser(emailIntent,
                    context.getString(R.string.share_chooser_text)));
        } else Toaster.toastLong(R.string.toast_no_mail_configured);
    }

    public static void launchMailForEditionSharing(Context context, String editionName) {
        launchMailForSharing(context, context.getString(R.string.share_edition_email_body,
                context.getString(R.string.app_name), editionName, Utils.getStoreUrl()));
    }

    public static void launchMailToSharePdf(Context context, List<Cover> covers) {
        Intent emailIntent = IntentHelper.getEmailShareIntent("", "", getPdfShareText(covers));
        launchMailWithChooser(context, emailIntent);
    }

    /**
     * Two covers give "T1:\nU1\n\nT2:\nU2\n\n", using each title and PDF URL. An empty list gives
     * "".
     */
    private static String getPdfShareText(List<Cover> covers) {
        StringBuilder result = new StringBuilder();
        for (Cover cover : covers)
            result.append(cover.mTitle).append(":\n").append(cover.mPdfUrl).append("\n\n");
        return result.toString();
    }

    public static void launchExternalBrowser(Context context, String url) {
        // A URL that URLUtil.isValidUrl rejects shows a corrupt-widget toast and starts nothing.
        if (URLUtil.isValidUrl(url)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
    }

    public static void launchWebViewActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WebViewWidgetActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchMediaPlayer(Context context, Widget widget) throws
            EditionNotFoundException, PageNotFoundException {
        context.startActivity(getMediaIntent(context, widget));
    }

    /**
     * getMediaFormat runs first, so a widget that is neither AUDIO nor VIDEO throws
     * IllegalArgumentException before any Intent or URI is built.
     */
    private static Intent getMediaIntent(Context context, Widget widgetViewModel) throws
            EditionNotFoundException, PageNotFoundException {
        String type = getMediaFormat(widgetViewModel.getType());

        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // This grants the receiving player read access to the URI set below.
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        newIntent.setDataAndType(getUriForFile(context, widgetViewModel.getFilePath()), type);
        return newIntent;
    }

    private static Uri getUriForFile(Context context, String filePath)
            throws PageNotFoundException {
        // When Utils reports a device version above Marshmallow, a content URI from FileProvider
        // is returned. Otherwise, the local file path from FileHelper is parsed directly into a
        // Uri.
        if (Utils.isDeviceVersionAboveMarshmallow()) {
            return FileProvider.getUriForFile(context, "com.pressmatrix.vkapp.provider",
                    new File(filePath));
        } else {
            return Uri.parse(FileHelper.getLocalFilePath(filePath));
        }
    }

    private static String getMediaFormat(WidgetType type) {
        switch (type) {
            case AUDIO: return "audio/mp3";
            case VIDEO: return "video/mp4";
            default:
                throw new IllegalArgumentException("The type of the clicked widget is neither " +
                        "audio nor video");
        }
    }

    public static void launchImageGalleryActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchImageClippingActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageClippingActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchArticleActivity(Context context, long widgetId, String language) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("widget_id", widgetId);
        intent.putExtra("intent_key_language", language);
        context.startActivity(intent);
    }

    public static void launchArticleActivity(Context context, String articleText, String language) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("intent_key_article_text", articleText);
        intent.putExtra("intent_key_language", language);
        context.startActivity(intent);
    }

    public static void launchWidgetActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WidgetActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * Only this entry point catches ActivityNotFoundException, for example when no store app can
     * handle the URL. It is logged and nothing else happens. The public launchMarketApp lets that
     * exception propagate.
     */
    public static void tryLaunchMarketAppForRating(Context context) {
        try { launchMarketAppForRating(context); }
        catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, ":: tryLaunchMarketAppForRating ::", e);
        }
    }

    private static void launchMarketAppForRating(Context context) {
        launchMarketApp(context, context.getPackageName());
    }

    public static void launchMarketApp(Context context, String appPackageName) {
        // Branding decides which store URL prefix is used. Only the package name differs between
        // callers.
        String marketUrl = Branding.isAmazonAppStore() ? AMAZON_MARKET_URL : GOOGLE_MARKET_URL;
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(marketUrl + appPackageName));
        // NO_HISTORY keeps the store screen out of the back stack. NEW_TASK lets this start from a
        // non-Activity Context. CLEAR_WHEN_TASK_RESET drops the store screen when the task is
        // reset.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(marketIntent);
    }

    public static void sendRateEmail(Context context) {
        // The address comes from Branding and becomes a mailto URI for ACTION_SENDTO. Sending goes
        // through launchMailWithChooser, so without a mail client only a toast appears.
        String addressUri = Branding.getString("review_email");
        Intent reviewIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", addressUri, null));
        reviewIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.rate_email_subject, context.getString(R.string.app_name)));
        reviewIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.rate_email_body));
        reviewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent
                .FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        launchMailWithChooser(context, reviewIntent);
    }

    public static void launchSettingsDialog(Context context) {
        context.startActivity(getDialogIntent(context, SettingsActivity.class,
                R.string.button_text_settings, R.string.icon_settings));
    }

    /**
     * The resource ids are resolved to strings here, and the work is delegated to the String
     * overload. Every dialog launcher below builds its Intent this way.
     */
    public static Intent getDialogIntent
            (Context context, Class clazz, int headerTitleResId, int headerIconResId) {
        return getDialogIntent(context, clazz, context.getString(headerTitleResId),
                context.getString(headerIconResId));
    }

    public static Intent getDialogIntent
            (Context context, Class clazz, String headerTitle, String headerIcon) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("dialog_header_title", headerTitle);
        intent.putExtra("dialog_header_icon", headerIcon);
        return intent;
    }

    public static void launchVoucherDialog(Context context) {
        context.startActivity(getDialogIntent(context, VoucherActivity.class,
                R.string.button_text_voucher, R.string.icon_voucher));
    }

    public static void launchKioskSubscriptionsDialog(Context context) {
        launchSubscriptionsDialog(context, true);
    }

    /**
     * is_from_kiosk records which entry point opened the subscription dialog. It is true from
     * launchKioskSubscriptionsDialog and false from launchReaderSubscriptionsDialog.
     */
    private static void launchSubscriptionsDialog(Context context, boolean fromKiosk) {
        Intent intent = getDialogIntent(context, SubscriptionActivity.class,
                R.string.button_text_subscription, R.string.icon_subscriptions);
        intent.putExtra("is_from_kiosk", fromKiosk);
        context.startActivity(intent);
    }

    public static void launchReaderSubscriptionsDialog(Context context) {
        launchSubscriptionsDialog(context, false);
    }

    public static void launchKioskSharingDialog(Context context) {
        context.startActivity(getDialogIntent(context, SharingActivity.class,
                R.string.button_text_social_media, R.string.icon_share_filled));
    }

    public static void launchImprintDialog(Context context) {
        context.startActivity(getDialogIntent(context, ImprintActivity.class,
                R.string.button_text_imprint, R.string.icon_imprint));
    }

    public static void launchSigningDialog(Context context) {
        context.startActivity(getDialogIntent(context, LoginActivity.class,
                R.string.button_text_login_and_register, R.string.icon_user));
    }

    public static void launchReviewDialog(Context context) {
        context.startActivity(getDialogIntent(context, ReviewActivity.class,
                R.string.rate_view_title, R.string.icon_purchased));
    }

    public static void launchCoverDescriptionDialog(Context context, String coverDescription) {
        Intent intent = getDialogIntent(context, CoverDescriptionActivity.class,
                R.string.cover_description_title, R.string.icon_info_filled);
        intent.putExtra("intent_extra_cover_description", coverDescription);
        context.startActivity(intent);
    }

    /**
     * The current position goes in as an extra, and the result returns to the calling activity
     * under requestCode.
     */
    public static void launchArticlesSliderActivity(
            Activity activity, int currentPosition, int requestCode) {
        Intent intent = new Intent(activity, ArticlesSliderActivity.class);
        intent.putExtra("intent_key_article_position", currentPosition);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchLockScreenActivity(Context context) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        // NEW_TASK allows starting from any Context. CLEAR_TOP means that if the lock screen is
        // already in the task, the activities above it are removed and it is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void launchGpsSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, REQUEST_CODE_GPS_SETTINGS);
    }
}
