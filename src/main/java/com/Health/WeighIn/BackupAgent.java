/*
 * Registers one file helper so Android's backup service saves and restores the app's database file
 * under one key.
 */
package com.Health.WeighIn;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        // FileBackupHelper resolves names against the files directory, so "../databases" reaches
        // the sibling database folder.
        FileBackupHelper helper = new FileBackupHelper(this, "../databases/weigh_in_android");

        this.addHelper("weigh_in_android", helper);
    }
}
