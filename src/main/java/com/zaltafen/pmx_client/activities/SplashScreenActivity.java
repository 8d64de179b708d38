/*
 * Shows the splash layout for at least two seconds while startup work runs, then opens
 * MainActivity and finishes. The startup path depends on branding and device state: the location
 * permission request, a Play Services check that Amazon builds skip, and the location service
 * connection. Every outcome, whether granted, denied, failed or dismissed, ends in one account
 * request guarded by a flag. A latch of two counts, one from the account callback and one from
 * background version migration, is awaited on a Timer thread for up to ten seconds. After that
 * wait the API URLs are set, GCM registration starts and the main activity is launched.
 */
package com.zaltafen.pmx_client.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.VersionMigrator;
import com.zaltafen.pmx_client.utils.gcm.GcmHelper;
import com.zaltafen.pmx_client.utils.gcm.GcmRegistrationIntentService;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.pmx_client.utils.location.LocationListenerAdapter;
import com.zaltafen.pmx_client.views.CustomAlertDialog;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SplashScreenActivity extends BaseActivity implements AccountCreationListener {

    private static final String LOG_TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Minimum time in milliseconds the splash stays up, measured from onCreate rather than from
     * when the account request is sent.
     */
    private static final long TIMEOUT_SPLASH_SCREEN = 2000;

    /**
     * One count comes from the account creation callbacks and one from the version migration
     * listener; both success and failure paths count down.
     */
    private static final int COUNT_DOWN_AMOUNT = 2;
    /**
     * Passed to the Play Services error dialog and matched again in onActivityResult to resume the
     * flow after resolution.
     */
    private static final int REQUEST_CODE_PLAY_SERVICE_ERROR_DIALOG = 1001;

    private long mStartTime;
    private CountDownLatch mCountDownLatch;

    private PermissionHelper mPermissionHelper;
    private ImageView mSplashScreenImage;
    private boolean mDidGCMRegistrationFail;
    /**
     * Set on the first call of handleCreateAccountRequestAndDismissWithDelay, which many callbacks
     * and dialog paths reach.
     */
    private boolean mAccountRequestStarted;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The ETag cache is emptied on every creation of the splash screen, before any account
        // request is sent.
        ETagCache.removeAllETags();
        mSplashScreenImage = (ImageView) findViewById(R.id.splash_image_view);

        // Created before the migration and account work starts, so their countDown calls always
        // find the latch.
        mCountDownLatch = new CountDownLatch(COUNT_DOWN_AMOUNT);

        initPermissionHelper();
        initStartTime();
        handleInitLocationManagerOrAccount();
        migrateInBackground();
    }

    private void startGcmRegistrationIntentService() {
        if (GcmHelper.checkPlayServices(this)) {
            Intent intent = new Intent(this, GcmRegistrationIntentService.class);
            startService(intent);
        }
    }

    private void initPermissionHelper() {
        int titleId = R.string.alert_dialog_gps_permission_title;
        int messageId = R.string.alert_dialog_gps_permission_message;
        mPermissionHelper = new PermissionHelper.Builder(this).setExplanationDialogTitleResId(titleId)
                .setExplanationDialogMessageResId(messageId).build();
    }

    private void initStartTime() {
        mStartTime = System.currentTimeMillis();
    }

    private void handleInitLocationManagerOrAccount() {
        // With the branding flag off, permission and location setup are skipped and the account
        // request goes out at once.
        if (Branding.getBoolean("gps_enabled")) {
            handleInitLocationManagerAndAccountIfPermissionGranted();
        } else {
            handleCreateAccountRequestAndDismissWithDelay();
        }
    }

    private void handleInitLocationManagerAndAccountIfPermissionGranted() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        mPermissionHelper.checkPermission(permission, new PermissionHelper.Listener() {
            @Override
            public void onPermissionGranted() {
                handleInitLocationManagerAndAccount();
            }

            @Override
            public void onPermissionDenied() {
                Toaster.toastLong(R.string.toast_gps_permission_denied);
                // A denied permission still lets startup continue without location.
                handleCreateAccountRequestAndDismissWithDelay();
            }
        });
    }

    private void handleInitLocationManagerAndAccount() {
        // Amazon builds go straight to the location service without asking whether Google Play
        // Services is available.
        if (Branding.isAmazonAppStore()) {
            initLocationHelperAndAccount();
        } else {
            handleInitLocationManagerAndAccountForGoogle();
        }
    }

    private void handleInitLocationManagerAndAccountForGoogle() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            initLocationHelperAndAccount();
        } else {
            showGooglePlayServicesErrorDialog(resultCode);
        }
    }

    private void initLocationHelperAndAccount() {
        LocationListenerAdapter listener = new LocationListenerAdapter() {
            @Override
            public void onConnected(final boolean isConnectionSuccessful) {
                // The listener removes itself before acting, so later connection callbacks don't
                // run the startup flow again.
                LocationHelper.getInstance().removeListener(this);
                handleLocationHelperConnected(isConnectionSuccessful);
            }

            @Override
            public void onConnectionFailed(final String errorMessage) {
                LocationHelper.getInstance().removeListener(this);
                Toaster.toastLong(errorMessage);
                handleLocationHelperConnected(false);
            }
        };
        LocationHelper.getInstance().initLocationService(listener);
    }

    private void handleLocationHelperConnected(final boolean isConnectionSuccessful) {
        if (isConnectionSuccessful) {
            handleCreateAccountRequestAndDismissWithDelay();
        } else {
            // A failed connection asks the user to enable GPS; every button and dismissal of that
            // dialog leads back to the account request.
            showEnableGPSDialog();
        }
    }

    /**
     * Can be reached more than once, for example from the dialog's click listener and its dismiss
     * listener. Only the first call sends the account request and schedules the launch timer.
     */
    private void handleCreateAccountRequestAndDismissWithDelay() {
        if (mAccountRequestStarted) {
            return;
        }
        mAccountRequestStarted = true;
        AccountHelper.handleCreateAccountRequest(this, this);
        dismissSplashScreenWithDelay();
    }

    private void dismissSplashScreenWithDelay() {
        long timeDiff = System.currentTimeMillis() - mStartTime;
        // Example: if 500 ms have passed since onCreate, the task runs after 1500 ms; if 2500 ms
        // have passed, max(-500, 0) gives 0 and it runs at once.
        long finalTimeout = Math.max(TIMEOUT_SPLASH_SCREEN - timeDiff, 0);
        Timer timer = new Timer();
        TimerTask timedLaunchActivityTask = createTimedActivityLauncherTask();
        timer.schedule(timedLaunchActivityTask, finalTimeout);
    }

    private TimerTask createTimedActivityLauncherTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so this blocking wait does not hold
                // the UI thread.
                waitForCountDowns();
                handleLaunchMainActivity();
            }
        };
    }

    private void waitForCountDowns() {
        try {
            // After 10 seconds the wait ends even if a count is still pending, and the launch goes
            // ahead; the boolean result of await is ignored.
            mCountDownLatch.await(10, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Log.e(LOG_TAG, ":: waitForCountDowns ::", e);
        }
    }

    private void handleLaunchMainActivity() {
        setApiUrls();
        // The registration posts the token to an API URL, so it starts once they are set.
        startGcmRegistrationIntentService();
        launchMainActivity();
    }

    private void setApiUrls() {
        try {
            ServerUrlHolder.setApiUrls(PreferencesHelper.getApiUrls());
        } catch (final ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }

    private void showEnableGPSDialog() {
        DialogHelper.showAlertDialog(this, R.string.alert_dialog_enable_gps_title,
                R.string.alert_dialog_enable_gps_message, R.string.go_to_settings, R.string.no_thanks,
                createEnableGPSDialogOnClickListener(), createEnableGPSDialogOnDismissListener());
    }

    @NonNull
    private DialogInterface.OnClickListener createEnableGPSDialogOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // No account request is sent here; the flow resumes through onActivityResult
                    // with the GPS settings request code or through the dismiss listener.
                    ActivityLauncher.launchGpsSettings(SplashScreenActivity.this);
                } else {
                    handleCreateAccountRequestAndDismissWithDelay();
                }
            }
        };
    }

    private CustomAlertDialog.OnDismissListener createEnableGPSDialogOnDismissListener() {
        return new CustomAlertDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                handleCreateAccountRequestAndDismissWithDelay();
            }
        };
    }

    private void showGooglePlayServicesErrorDialog(final int resultCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, SplashScreenActivity.this,
                REQUEST_CODE_PLAY_SERVICE_ERROR_DIALOG);
        // getErrorDialog can return null, in which case no dialog is shown and startup continues
        // straight away.
        if (dialog != null) {
            // Cancelling the dialog continues without Play Services; taking its resolution action
            // returns through onActivityResult instead.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    handleCreateAccountRequestAndDismissWithDelay();
                }
            });
            dialog.show();
        } else {
            handleCreateAccountRequestAndDismissWithDelay();
        }
    }

    private void migrateInBackground() {
        VersionMigrator.migrateInBackground(this, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(final Void result) {
                // Counts down on success and on failure, so a failed migration never holds the
                // splash screen until the timeout.
                mCountDownLatch.countDown();
            }

            @Override
            public void onTaskFailed(final Exception e) {
                super.onTaskFailed(e);
                mCountDownLatch.countDown();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDidGCMRegistrationFail) {
            launchMainActivity();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityLauncher.REQUEST_CODE_GPS_SETTINGS
                || requestCode == REQUEST_CODE_PLAY_SERVICE_ERROR_DIALOG) {
            handleCreateAccountRequestAndDismissWithDelay();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can call the listener given in
        // handleInitLocationManagerAndAccountIfPermissionGranted.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The splash image drawable is released when the activity is destroyed.
        mSplashScreenImage.setImageDrawable(null);
        mSplashScreenImage.destroyDrawingCache();
    }

    @Override
    public void onAccountCreatedOrUpdated() {
        // Success and failure both count down, so account errors never delay the launch beyond the
        // timer.
        mCountDownLatch.countDown();
    }

    @Override
    public void onAccountCreationFailed() {
        mCountDownLatch.countDown();
    }
}
