/*
 * Thin static wrapper over the default SharedPreferences: values go under keys the caller picks
 * and are read back with a fallback.
 */
package com.selvirio.dermlitex.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences. initializePreferenceManager must run
 * before any get or set.
 */
public class AppPreferenceManager {

    /**
     * Null until initializePreferenceManager runs, so any get or set before then throws
     * NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void initializePreferenceManager(Context context) {
        // Only the application context is used, so no activity is held through this static field.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        // apply writes to disk asynchronously, but getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
