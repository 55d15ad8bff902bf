/*
 * Holds one widget's Behance counters, split into a today set and an all-time set, plus the
 * display name, photo URL and avatar bitmap. Serialize writes the eight counters to per-widget
 * preferences, and Deserialize reads them back and then hands the object to
 * UserStatsUpdateTask.fillUserDetailsFromCache for the remaining details. The widget provider
 * calls Deserialize when it has no fresh result to draw, and skips drawing when that returns
 * false. It calls Serialize after each draw, so the next cached draw shows the same numbers.
 */
package ru.dravalin.behancewidget;

import android.content.Context;
import android.graphics.Bitmap;

import ru.dravalin.behancewidget.helpers.SharedPreferenceHelper;

public class BehanceUserStats {

    /**
     * Counters for the current day; the widget shows only the project views and likes of this set,
     * and only in the large layout.
     */
    private int todayProjectViews;
    private int todayProjectLikes;
    private int todayProjectComments;
    private int todayProfileViews;

    /**
     * All-time counters; project views, project likes and profile views fill the widget's main
     * text views in both layouts.
     */
    private int allProjectViews;
    private int allProjectLikes;
    private int allProjectComments;
    private int allProfileViews;

    /**
     * Not written by Serialize; after Deserialize these hold whatever fillUserDetailsFromCache
     * sets on this object.
     */
    private String displayName;
    private String photoUrl;

    /**
     * Avatar drawn by the widget; when null, the widget falls back to a bundled placeholder image.
     */
    private Bitmap image;

    public int getTodayProjectViews() {
        return todayProjectViews;
    }

    public int getTodayProjectLikes() {
        return todayProjectLikes; }

    public int getTodayProjectComments() {
        return  todayProjectComments;
    }

    public int getTodayProfileViews() {
        return todayProfileViews;
    }

    public void setTodayProjectViews(int val) {
        todayProjectViews = val;
    }

    public void setTodayProjectLikes(int val) {
        todayProjectLikes = val;
    }

    public void setTodayProjectComments(int val) {
        todayProjectComments = val;
    }

    public void setTodayProfileViews(int val) {
        todayProfileViews = val;
    }

    public int getAllProjectViews() {
        return allProjectViews;
    }

    public int getAllProjectLikes() {
        return allProjectLikes; }

    public int getAllProjectComments() {
        return  allProjectComments;
    }

    public int getAllProfileViews() {
        return allProfileViews;
    }

    public void setAllProjectViews(int val) {
        allProjectViews = val;
    }

    public void setAllProjectLikes(int val) {
        allProjectLikes = val;
    }

    public void setAllProjectComments(int val) {
        allProjectComments = val;
    }

    public void setAllProfileViews(int val) {
        allProfileViews = val;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String val) {
        displayName = val;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String val) {
        photoUrl = val;
    }

    public Bitmap getBitmap() {
        return image;
    }

    public void setBitmap(Bitmap val) {
        image = val;
    }

    /**
     * Each counter is stored under its own key scoped by widgetId, so two widgets tracking
     * different users keep separate values; displayName, photoUrl and image are left out of this
     * write.
     */
    public void Serialize(Context context, int widgetId) {
        SharedPreferenceHelper.saveIntItemPref(context, widgetId, "todayProjectViews", todayProjectViews);
        SharedPreferenceHelper.saveIntItemPref(context, widgetId, "todayProjectLikes", todayProjectLikes);
        SharedPreferenceHelper.saveIntItemPref(context, widgetId, "todayProjectComments", todayProjectComments);
        SharedPreferenceHelper.saveIntItemPref(context, widgetId, "todayProfileViews", todayProfileViews);

        SharedPreferenceHelper.saveIntItemPref(context, widgetId, "allProjectViews", allProjectViews);
        SharedPreferenceHelper.saveIntItemPref(context, widgetId, "allProjectLikes", allProjectLikes);
        SharedPreferenceHelper.saveIntItemPref(context, widgetId, "allProjectComments", allProjectComments);
        SharedPreferenceHelper.saveIntItemPref(context, widgetId, "allProfileViews", allProfileViews);
    }

    /**
     * Returns true only if at least one of the eight counters is nonzero. A set stored as all
     * zeros (0 views, 0 likes, 0 comments) yields false, and the widget provider then returns
     * without pushing any views to the widget manager.
     */
    public boolean Deserialize(Context context, int widgetId) {
        todayProjectViews = SharedPreferenceHelper.loadIntItemPref(context, widgetId, "todayProjectViews");
        todayProjectLikes = SharedPreferenceHelper.loadIntItemPref(context, widgetId, "todayProjectLikes");
        todayProjectComments = SharedPreferenceHelper.loadIntItemPref(context, widgetId, "todayProjectComments");
        todayProfileViews = SharedPreferenceHelper.loadIntItemPref(context, widgetId, "todayProfileViews");

        allProjectViews = SharedPreferenceHelper.loadIntItemPref(context, widgetId, "allProjectViews");
        allProjectLikes = SharedPreferenceHelper.loadIntItemPref(context, widgetId, "allProjectLikes");
        allProjectComments = SharedPreferenceHelper.loadIntItemPref(context, widgetId, "allProjectComments");
        allProfileViews = SharedPreferenceHelper.loadIntItemPref(context, widgetId, "allProfileViews");
        // Runs after all counters are read; its effect is not reflected in the return value, which
        // looks at the counters only.
        UserStatsUpdateTask.fillUserDetailsFromCache(context, this, widgetId);
        return todayProjectViews != 0
                || todayProjectLikes != 0
                || todayProjectComments != 0
                || todayProfileViews != 0
                || allProjectViews != 0
                || allProjectLikes != 0
                || allProjectComments != 0
                || allProfileViews != 0;
    }
}
