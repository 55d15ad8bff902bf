/*
 * Stores per-widget settings in one private, named preferences file, keying each entry as a prefix
 * followed by the widget id. Generic save and load helpers take the prefix from the caller, while
 * named wrappers cover the username, show-update-time, large-layout and update-interval settings.
 * Saves use apply, so they are written asynchronously, and loads fall back to an empty string, 0
 * or false when nothing is stored.
 */
package ru.dravalin.behancewidget.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
    // Define preference identificators
    private static final String PREFS_NAME = "ru.dravalin.behancewidget.BehanceUserStatsWidget";
    /**
     * The username key is this prefix plus the id, e.g. appwidget_7; the other prefixes also start
     * with appwidget_ but continue with letters, so they cannot clash with a key that has only the
     * id after it.
     */
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private static final String PREF_SHOW_UPDATE_TIME_PREFIX_KEY = "appwidget_showupdtime_";
    private static final String PREF_IS_WIDGET_LARGE = "appwidget_is_large_";
    /**
     * Values stored under this prefix are in milliseconds, per saveUpdateIntervalPref.
     */
    private static final String PREF_UPDATE_INTERVAL = "appwidget_update_interval_";

    /**
     * The key is prefString followed by the id with no separator, e.g. "appwidget_is_large_" and 3
     * give "appwidget_is_large_3".
     */
    public static void saveStringItemPref(Context context, int appWidgetId, String prefString, String item) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(prefString + appWidgetId, item);
        // apply returns at once and writes to disk in the background; a load right after already
        // sees the new value in memory.
        prefs.apply();
    }

    public static void saveIntItemPref(Context context, int appWidgetId, String prefString, int item) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(prefString + appWidgetId, item);
        prefs.apply();
    }

    public static void saveBooleanItemPref(Context context, int appWidgetId, String prefString, boolean item) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(prefString + appWidgetId, item);
        prefs.apply();
    }

    /**
     * Writes the same key that loadUsernamePref reads and deleteUsernamePref removes.
     */
    public static void saveUsernamePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.apply();
    }

    public static void saveShowUpdateTimePref(Context context, int appWidgetId, boolean showUpdateTime) {
        saveBooleanItemPref(context, appWidgetId, PREF_SHOW_UPDATE_TIME_PREFIX_KEY, showUpdateTime);
    }

    public static void saveIsLargePref(Context context, int appWidgetId, boolean isLarge) {
        saveBooleanItemPref(context, appWidgetId, PREF_IS_WIDGET_LARGE, isLarge);
    }

    public static void saveUpdateIntervalPref(Context context, int appWidgetId, int updateIntervalInMillis) {
        saveIntItemPref(context, appWidgetId, PREF_UPDATE_INTERVAL, updateIntervalInMillis);
    }

    /**
     * A missing key yields an empty string, never null.
     */
    public static String loadStringItemPref(Context context, int appWidgetId, String prefString) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(prefString + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }

    public static int loadIntItemPref(Context context, int appWidgetId, String prefString) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(prefString + appWidgetId, 0);
    }

    /**
     * Absent keys read as false, so a widget with nothing saved has update time hidden and is not
     * large.
     */
    public static boolean loadBooleanItemPref(Context context, int appWidgetId, String prefString) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(prefString + appWidgetId, false);
    }

    public static String loadUsernamePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }

    public static boolean loadShowUpdateTimePref(Context context, int appWidgetId) {
        return loadBooleanItemPref(context, appWidgetId, PREF_SHOW_UPDATE_TIME_PREFIX_KEY);
    }

    public static boolean loadIsLargePref(Context context, int appWidgetId) {
        return loadBooleanItemPref(context, appWidgetId, PREF_IS_WIDGET_LARGE);
    }

    /**
     * 0 when no interval has been saved for the widget.
     */
    public static int loadUpdateIntervalPref(Context context, int appWidgetId) {
        return loadIntItemPref(context, appWidgetId, PREF_UPDATE_INTERVAL);
    }

    /**
     * Each delete removes only the given widget's entry and leaves other widgets' settings
     * untouched.
     */
    public static void deleteUsernamePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }

    public static void deleteShowUpdateTimePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_SHOW_UPDATE_TIME_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }

    public static void deleteIsLargePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_IS_WIDGET_LARGE + appWidgetId);
        prefs.apply();
    }
}
