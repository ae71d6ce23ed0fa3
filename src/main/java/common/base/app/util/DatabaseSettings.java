/*
 * Keeps the installed core-database version in private preferences. init must run before
 * getInstance, which returns null until then. init compares the stored version with
 * ConnectivityUtil's bundled version and copies the bundled database when the stored one is older.
 */
package common.base.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.ConnectivityUtil;
import net.mitazo.butterflies.india.database.RecordDatabase;

/**
 * The stored version of the core database. init fills the core database from the bundled asset
 * when the stored version is older than the bundled one, before the first screen reads it.
 */
public class DatabaseSettings {

    private static final String PREFERENCES = "database_settings";
    private static final String KEY_VERSION = "database_version";

    private static DatabaseSettings instance;

    private final SharedPreferences preferences;

    private DatabaseSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Each call replaces the singleton. A fresh install stores 0, so the bundled version 1
     * triggers the copy.
     */
    public static void init(Context context) {
        instance = new DatabaseSettings(context);
        int latest = ConnectivityUtil.getLatestDatabaseVersion(context);
        if (latest > instance.getDatabaseVersion()) {
            try {
                RecordDatabase.getInstance(context).copyDatabase();
                // The version is stored only after copyDatabase returns, so a failed copy is
                // logged and retried at the next init.
                instance.setDatabaseVersion(latest);
            } catch (Exception e) {
                Log.e("DatabaseSettings", "copyDatabase failed", e);
            }
        }
    }

    public static DatabaseSettings getInstance() {
        return instance;
    }

    public int getDatabaseVersion() {
        // 0 until the first successful copy stores a version.
        return preferences.getInt(KEY_VERSION, 0);
    }

    public void setDatabaseVersion(int version) {
        // apply writes asynchronously, and the value is visible to getDatabaseVersion at once.
        preferences.edit().putInt(KEY_VERSION, version).apply();
    }
}
