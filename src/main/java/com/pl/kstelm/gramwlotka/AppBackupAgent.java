/*
 * Hooks the app into Android key/value backup. onCreate registers one SharedPreferences helper,
 * and backup and restore each run while holding the ActivityMain.lock monitor, so neither overlaps
 * with other code that synchronizes on that lock.
 */
package com.pl.kstelm.gramwlotka;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Backs up the default preferences file (where every setting is kept) under the helper key
 * "gramwlotka_backup".
 */
public class AppBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // The package name plus "_preferences" is the file name that PreferenceManager's default
        // preferences use.
        addHelper("gramwlotka_backup", new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        synchronized (ActivityMain.lock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        synchronized (ActivityMain.lock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
