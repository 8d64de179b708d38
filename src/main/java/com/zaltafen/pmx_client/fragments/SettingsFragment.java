package com.zaltafen.pmx_client.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.StorageLimitReachedDialogHandler;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.analytics.FirebaseAnalyticsTracker;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.CustomAlertDialog;
import com.zaltafen.pmx_client.views.SnappingSeekBar;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;
import com.zaltafen.server.communication.tools.DebugLogger;

/**
 * Settings screen. Every switch shares this fragment as its listener and is told apart by view id
 * in onCheckedChanged, so a new switch needs both a listener registration and a branch there.
 */
public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener,
        View.OnLongClickListener, View.OnClickListener {

    // Constants
    private static final String LOG_TAG = "SettingsFragment";
    /**
     * Milliseconds, not seconds: the version label's click window, compared against
     * System.currentTimeMillis() differences.
     */
    public static final int SECONDS = 2000;

    // Views
    private SnappingSeekBar mEditionsCountSeekBar;

    // Dialogs
    private CustomAlertDialog mStorageLimitReachedDialogDialog;

    // Members
    private long mStartTime;
    /**
     * Counts clicks on the version label since the window opened; it is reset only by wasInTime
     * once the window has expired.
     */
    private int mClickCount;

    /**
     * Default constructor.
     */
    public SettingsFragment() {

    }

    /***********************************************************************************************
     * SECTION: LifeCycle
     **********************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    /***********************************************************************************************
     * SECTION: Initialize Views
     **********************************************************************************************/

    /**
     * Initializes all the views in this fragment, which includes the analytics switch,
     * the WiFi switch and the disk memory views.
     *
     * @param view Caller view.
     */
    private void initViews(View view) {
        initAnalyticsSwitch(view);
        initWifiSwitch(view);
        initReaderBackgroundSwitch(view);
        initHighlightHotzonesSwitch(view);
        initDiskMemoryViews(view);
        setVersionName(view);
        initBrandingAndi(view);
        // Runs last because it sets visibility on mEditionsCountSeekBar, which is assigned in
        // initDiskMemoryViews; calling it earlier would dereference null.
        hideViewsIfStoriesOnlyEnabled(view);
    }

    /**
     * Initializes Analytics switch and its state accordingly to the allowed features
     * on RemoteConfig.
     *
     * @param view Caller view.
     */
    private void initAnalyticsSwitch(View view) {

        // When remote config turns analytics off, no listener is attached, so the stored analytics
        // preference stays as it is and cannot be changed here.
        if (FirebaseRemoteConfig.getInstance().getBoolean("analytics_enabled")) {
            SwitchCompat analyticsSwitch = (SwitchCompat) view.findViewById(R.id.analytics_switch);
            analyticsSwitch.setOnCheckedChangeListener(this);
            // The listener is attached before setChecked, so restoring the saved state also runs
            // onCheckedChanged and writes the same value back. The other switches below follow the
            // same order.
            analyticsSwitch.setChecked(PreferencesHelper.isAnalyticsEnabled());
        } else {
            view.findViewById(R.id.analytics_switch_container).setVisibility(View.GONE);
            view.findViewById(R.id.analytics_switch).setVisibility(View.GONE);
            view.findViewById(R.id.analytics_switch_bottom_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Initializes WiFi download switch.
     *
     * @param view Caller view.
     */
    private void initWifiSwitch(View view) {
        SwitchCompat wifiSwitch = (SwitchCompat) view.findViewById(R.id.wifi_download_switch);
        wifiSwitch.setOnCheckedChangeListener(this);
        wifiSwitch.setChecked(PreferencesHelper.isDownloadOnlyViaWifi());
    }

    /**
     * Initializes the reader background switch.
     *
     * @param view Caller view.
     */
    private void initReaderBackgroundSwitch(final View view) {
        SwitchCompat backgroundSwitch = (SwitchCompat) view.findViewById(R.id.reader_background_color_switch);
        backgroundSwitch.setOnCheckedChangeListener(this);
        // Checked means a white reader background; any other stored colour shows as unchecked and
        // becomes black after the next toggle.
        backgroundSwitch.setChecked(PreferencesHelper.getReaderBackgroundColor() == Color.WHITE);
    }

    /**
     * Initializes the highlight hotzones in the reader switch and sets it state
     * according to the preferences.
     *
     * @param view Caller view to access the switch.
     */
    private void initHighlightHotzonesSwitch(View view) {
        SwitchCompat highlightHotzonesSwitch = (SwitchCompat) view.findViewById(R.id.hotzones_highlight_switch);
        highlightHotzonesSwitch.setOnCheckedChangeListener(this);
        highlightHotzonesSwitch.setChecked(PreferencesHelper.isHotzonesHighlightedEnabled());
    }

    /**
     * Calls all necessary methods to initialize the views related to disk memory
     * usage.
     *
     * @param view Caller view.
     */
    private void initDiskMemoryViews(View view) {
        initDiskMemoryUsageTitleAsync(view);
        initEditionsCountSeekBar(view);
        initShowStorageLimitDialogSwitch(view);
    }

    /**
     * Initializes the views to show the disk memory usage title asynchronously.
     *
     * @param view Caller view.
     */
    private void initDiskMemoryUsageTitleAsync(View view) {
        final TextView titleTextView = (TextView) view.findViewById(R.id.settings_fragment_disk_memory_usage_text);
        final String memoryText = getString(R.string.disk_memory_usage_title);
        final CircularProgressView progressCircle = (CircularProgressView) view.findViewById(R.id.settings_fragment_disk_memory_usage_progress_circle);

        progressCircle.show();
        FileHelper.getEditionsFolderSizeAsync(new AutomaticInvokerTaskListener<Long>() {
            @Override
            public void onTaskFinished(Long result) {
                // Bytes to whole megabytes by integer division, e.g. 5,767,168 / 1024 / 1024 = 5
                // MB, so anything under 1 MB shows as 0.
                titleTextView.setText("(" + memoryText + " " + result / 1024 / 1024 + " MB)");
                progressCircle.dismiss();
            }
        });
    }

    /**
     * Initializes the segmented control to set the editions count to store on disk.
     *
     * @param view Caller view.
     */
    private void initEditionsCountSeekBar(View view) {
        mEditionsCountSeekBar = (SnappingSeekBar) view.findViewById(R.id.settings_fragment_editions_count_seek_bar);
        mEditionsCountSeekBar.setItems(getItemStrings());
        mEditionsCountSeekBar.setProgressToIndex(PreferencesHelper.getEditionsCountSeekbarIndex());
        mEditionsCountSeekBar.setOnItemSelectionListener(new SnappingSeekBar.OnItemSelectionListener() {
            @Override
            public void onItemSelected(int newItemIndex, String newItemTitle) {

                // The new index is persisted only when no stored editions exceed the new limit;
                // otherwise the dialog decides.
                handleShowStorageLimitReachedDialog(newItemIndex);
            }
        });
    }

    /**
     * @return The string representation of the items for the editions count segmented control.
     */
    private String[] getItemStrings() {
        // Four positions, indexes 0 to 3. The stored seek bar index and getAmountOfEditionsToKeep
        // both work with these indexes, so reordering or adding entries changes what saved indexes
        // mean.
        return new String[] {
                "1",
                "5",
                "10",
                getString(R.string.editions_count_seek_bar_value_4)
        };
    }

    /**
     * Checks if the deletion of local files is necessary and shows a dialog or sets the
     * new value respectively.
     *
     * @param newItemIndex Value which has been set on the seek bar.
     */
    private void handleShowStorageLimitReachedDialog(int newItemIndex) {
        // Example: 12 editions on disk with a new limit of 10 gives 2. A zero or negative result
        // means nothing has to be removed.
        int amountOfFilesToDelete = FileHelper.getAmountOfEditionsOnDisk() - PreferencesHelper.getAmountOfEditionsToKeep(newItemIndex);

        if (amountOfFilesToDelete > 0) {
            showStorageLimitReachedDialog(amountOfFilesToDelete);
        } else {
            PreferencesHelper.setEditionsCountSeekbarIndex(newItemIndex);
        }
    }

    /**
     * Shows the dialog which tells the user how many stored editions would be deleted
     * and asks for a choice.
     *
     * @param amountOfFilesToDelete Amount of files that will be deleted.
     */
    private void showStorageLimitReachedDialog(int amountOfFilesToDelete) {
        // The handler is given the seek bar so it can act on it whether the user confirms, cancels
        // or dismisses.
        StorageLimitReachedDialogHandler listener = new StorageLimitReachedDialogHandler(mEditionsCountSeekBar);

        // The field is kept so onStop can see whether this dialog is still open and avoid saving
        // an unconfirmed index.
        mStorageLimitReachedDialogDialog = new CustomAlertDialog(mContext);
        mStorageLimitReachedDialogDialog.setTitle(R.string.alert_dialog_should_delete_edition_title);
        mStorageLimitReachedDialogDialog.setMessage(getString(R.string.disk_memory_deletion_dialog_description, amountOfFilesToDelete));
        mStorageLimitReachedDialogDialog.setNegativeButton(R.string.cancel, listener);
        mStorageLimitReachedDialogDialog.setPositiveButton(R.string.ok, listener);
        mStorageLimitReachedDialogDialog.setOnDismissListener(listener);
        mStorageLimitReachedDialogDialog.show();
    }

    /**
     * Initializes the switch to choose wether we want to show the storage limit reached
     * dialog when download a new edition.
     *
     * @param view Caller view.
     */
    private void initShowStorageLimitDialogSwitch(View view) {
        SwitchCompat storageLimitReachedSwitch = (SwitchCompat) view.findViewById(R.id.settings_fragment_show_storage_limit_reached_dialog_switch);
        storageLimitReachedSwitch.setOnCheckedChangeListener(this);
        storageLimitReachedSwitch.setChecked(PreferencesHelper.shouldShowStorageLimitReachedDialog());
    }

    /**
     * Sets the version name to the corresponding view and registers the click listeners on it.
     *
     * @param view Caller view.
     */
    private void setVersionName(View view) {

        PackageInfo packageInfo;

        try {

            TextView mVersionName = (TextView) view.findViewById(R.id.setting_version_name);

            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            mVersionName.setText(getResources().getString(R.string.version, packageInfo.versionName));

            // A long press shows client information and short clicks count toward enabling debug
            // logging. Both listeners are attached only when the package lookup succeeds.
            mVersionName.setOnLongClickListener(this);
            mVersionName.setOnClickListener(this);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the branding animation in debug builds and hides it otherwise.
     *
     * @param root Caller view.
     */
    private void initBrandingAndi(View root) {
        ImageView andi = (ImageView) root.findViewById(R.id.andi);

        if (Branding.isDebug()) {
            // Assumes the layout gives this ImageView an AnimationDrawable; any other drawable
            // makes this cast throw.
            AnimationDrawable drawable = (AnimationDrawable) andi.getDrawable();
            drawable.start();
        } else {
            andi.setVisibility(View.GONE);
        }
    }

    /**
     * Hides or shows views which are related to stories or editions.
     * @param view Caller view.
     */
    private void hideViewsIfStoriesOnlyEnabled(View view) {
        // With stories-only branding, every edition-related control is hidden, including the
        // storage and reader options.
        int visibility = Branding.getBoolean("stories_only_enabled") ? View.GONE : View.VISIBLE;

        view.findViewById(R.id.wifi_download_switch_container).setVisibility(visibility);
        view.findViewById(R.id.wifi_download_switch_bottom_divider).setVisibility(visibility);
        view.findViewById(R.id.reader_background_color_switch_container).setVisibility(visibility);
        view.findViewById(R.id.reader_background_color_switch_bottom_divider).setVisibility(visibility);
        view.findViewById(R.id.hotzones_highlight_switch_container).setVisibility(visibility);
        view.findViewById(R.id.hotzones_highlight_switch_bottom_divider).setVisibility(visibility);
        view.findViewById(R.id.settings_fragment_editions_count_seek_bar_title).setVisibility(visibility);
        view.findViewById(R.id.settings_fragment_disk_memory_usage_text_container).setVisibility(visibility);
        view.findViewById(R.id.settings_fragment_show_storage_limit_reached_dialog_switch_container).setVisibility(visibility);
        view.findViewById(R.id.settings_fragment_show_storage_limit_reached_dialog_switch_bottom_divider).setVisibility(visibility);

        mEditionsCountSeekBar.setVisibility(visibility);
    }

    /***********************************************************************************************
     * SECTION: Listener
     **********************************************************************************************/

    /**
     * Handles state changes from switches.
     *
     * @param buttonView {@link SwitchCompat}
     * @param isChecked  The new state of the switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.getId() == R.id.analytics_switch) {

            PreferencesHelper.setIsAnalyticsEnabled(isChecked);
            FirebaseAnalyticsTracker.getInstance(mContext).setIsEnabled(isChecked);
            AnalyticsHelper.setIsEnabled(isChecked);
        } else if (buttonView.getId() == R.id.wifi_download_switch) {

            PreferencesHelper.setDownloadOnlyViaWifi(isChecked);
            DownloadManager.getInstance().setShouldDownloadOnlyViaWifi(isChecked);
        } else if (buttonView.getId() == R.id.hotzones_highlight_switch) {

            PreferencesHelper.setHotzonesHighlightingEnabled(isChecked);
        } else if (buttonView.getId() == R.id.reader_background_color_switch) {

            PreferencesHelper.setReaderBackgroundColor(isChecked ? Color.WHITE : Color.BLACK);
        } else if (buttonView.getId() == R.id.settings_fragment_show_storage_limit_reached_dialog_switch) {

            PreferencesHelper.setShowStorageLimitReachedDialog(isChecked);
        }
    }

    /**
     * Callback when an item has been selected. Stores the chosen payment method and
     * initializes the in-app billing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored as the payment method, then the billing helper is initialized
        // after the preference is written.
        PreferencesHelper.setPaymentMethod(position);
        PreferencesHelper.setPaymentMethodChosen(true);

        InAppBillingHelper.initInAppBillingHelper();
    }

    /**
     * Callback when nothing has been selected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onLongClick(View v) {
        toastLong(getClientInformationText());
        // Returning false leaves the long press unconsumed.
        return false;
    }

    private String getClientInformationText() {
        return "Public Id: " + PreferencesHelper.getPublicUserId() + "\n" +
                "Package Name: " + mContext.getPackageName() + "\n" +
                "Version Code: " + getVersionCode();
    }

    private String getVersionCode() {
        try {
            return String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: getClientInformationText ::" + e, e);
        }
        // Reached only when the package lookup fails.
        return "n.a.";
    }

    /**
     * Callback when clicking on the app version. Enables debug logging on the fourth click
     * within 2 seconds.
     *
     * @param v Caller view.
     */
    @Override
    public void onClick(View v) {
        mClickCount++;

        // The count is checked before wasInTime runs, so a fourth click arriving after the window
        // has expired still enables debug logging before the count is reset. Later clicks past
        // four do nothing until the count is reset.
        if (mClickCount == 4) {
            DebugLogger.setIsInDebugMode(true);
            Toaster.toastShort("DebugLogging enabled");
        } else if (mClickCount == 1) {
            // The window starts at the first click; later clicks do not extend it.
            mStartTime = System.currentTimeMillis();
        }

        // The result is ignored; the call is made only for its side effect of clearing the count
        // once 2000 ms have passed since mStartTime.
        wasInTime();
    }

    /**
     * Resets the click count when two seconds have passed since the first click.
     *
     * @return If we are within the time window (2 seconds).
     */
    private boolean wasInTime() {
        boolean isInTime = (System.currentTimeMillis() - mStartTime) < SECONDS;

        if (!isInTime) {
            mClickCount = 0;
        }
        return isInTime;
    }

    /***********************************************************************************************
     * SECTION: Callbacks
     **********************************************************************************************/

    @Override
    public void onStop() {
        super.onStop();
        // While the storage dialog is open, the seek bar may show a value the user has not
        // confirmed, so saving is skipped. The null check covers onStop running without
        // onCreateView having run.
        if (mEditionsCountSeekBar != null && !isStorageLimitReachedDialogShowing()) {
            PreferencesHelper.setEditionsCountSeekbarIndex(mEditionsCountSeekBar.getSelectedItemIndex());
        }
    }

    /**
     * @return If the dialog, which tells the user that the storage capacity has been reached is
     * being shown.
     */
    private boolean isStorageLimitReachedDialogShowing() {
        if (mStorageLimitReachedDialogDialog == null) return false;
        return mStorageLimitReachedDialogDialog.isShowing();
    }

    /***********************************************************************************************
     * SECTION: Backable
     **********************************************************************************************/

    /**
     * @return If we are currently interacting with the seek bar.
     */
    public boolean isEditionsCountSeekBarTouched() {
        // Throws if called before onCreateView has assigned the seek bar.
        return mEditionsCountSeekBar.isTouched();
    }

    /**
     * Sets the editions count seek bar to the last value from preferences.
     */
    public void resetEditionsCountSeekBar() {
        // Restores the last persisted index, discarding any selection that was not saved.
        mEditionsCountSeekBar.setProgressToIndexAnimated(PreferencesHelper.getEditionsCountSeekbarIndex());
    }
}
