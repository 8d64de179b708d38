/*
 * Runs one-time data migrations on a background task, keyed by a number stored in
 * PreferencesHelper. Each step runs only while the stored number is below that step's number, so
 * an install that is several steps behind runs all of them in order. Afterwards
 * CURRENT_MIGRATION_NUMBER is recorded.
 */
package com.zaltafen.pmx_client.utils;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class VersionMigrator {

    private static final String LOG_TAG = VersionMigrator.class.getSimpleName();

    /**
     * Must match the highest step checked in migrate, or newer steps will rerun or never run.
     */
    public static final int CURRENT_MIGRATION_NUMBER = 2;

    public static void migrateInBackground(final Context context, AutomaticInvokerTaskListener<Void> listener) {
        AutomaticInvokerTask<Void> migrateTask = new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                tryMigrateAndIncreaseMigrationNumber(context);
                return null;
            }
        };

        Utils.executeBackgroundTask(migrateTask);
    }

    private static void tryMigrateAndIncreaseMigrationNumber(Context context) {
        try {
            migrate(context);
        } catch (Exception exception) {
            Log.e(LOG_TAG, " :: tryMigrateAndIncreaseMigrationNumber :: ", exception);
        } finally {
            // This runs in finally, so the number is advanced even when a step throws, and a
            // failed step is not retried on a later launch.
            PreferencesHelper.setMigrationNumber(CURRENT_MIGRATION_NUMBER);
        }
    }

    private static void migrate(Context context) {
        long migrationNumber = PreferencesHelper.getMigrationNumber();

        if (migrationNumber < 1) {
            // Step 1 deletes the whole files folder.
            FileHelper.deleteFile(FileHelper.getFilesFolderPath());
        }

        if (migrationNumber < 2) {
            boolean isPermissionGranted = PermissionHelper.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Without the storage permission the copy is skipped, yet the number is still set to
            // 2, so the copy is not attempted again.
            if (isPermissionGranted) {
                FileHelper.tryCopyCoversToNewCoversFolder();
            }
        }
    }

}
