/*
 * Holds app-wide settings and flags as mutable static fields with defaults, so any code can read
 * or change them without an instance; nothing here synchronizes or saves them.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.backup.BackupManager;

public class AppState {
    public static boolean debugMode = false;
    public static String systemLanguage = "";
    public static com.a.a.a storage;
    public static boolean darkGraphBackground = false;
    public static int historyRowColor = 0;
    /**
     * maxRetries and sexe have no initializer, so they start at 0 by Java default, and
     * dateInitialized starts false.
     */
    public static int maxRetries;
    public static boolean darkBackground = false;
    public static int lastStatus = 0;
    public static boolean firstRun = false;
    public static int selectedTab = 1;
    public static BackupManager backupManager;
    public static boolean historyChanged = false;
    public static Activity activity;
    public static String appLanguage = "";
    public static int sexe;
    public static int layoutMode = 1;
    public static boolean dateInitialized;
}
