package ru.dravalin.behancewidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.dravalin.behancewidget.helpers.LogHelper;
import ru.dravalin.behancewidget.helpers.SharedPreferenceHelper;

/**
 * Widget provider; each instance is keyed by its appWidgetId in shared preferences.
 */
public class BehanceUserStatsWidget extends AppWidgetProvider {

    private static final String LOG_TAG = BehanceUserStatsWidget.class.getSimpleName();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Layout size is taken from the stored flag, which is only written when the host
            // reports new options.
            updateAppWidget(context, appWidgetManager, appWidgetIds[i], SharedPreferenceHelper.loadIsLargePref(context, appWidgetIds[i]));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Only username and show-time preferences are removed here; counters, the size flag
            // and the update interval stay stored under the deleted id.
            SharedPreferenceHelper.deleteUsernamePref(context, appWidgetIds[i]);
            SharedPreferenceHelper.deleteShowUpdateTimePref(context, appWidgetIds[i]);
            // Stop the scheduled updates of the deleted widget.
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getUpdatePendingIntent(context, appWidgetIds[i]));
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        LogHelper.Debug(LOG_TAG, String.format(Locale.getDefault(), "[%d-%d] x [%d-%d]", minWidth, maxWidth, minHeight, maxHeight));

        // minHeight is in dp; see getCurrentCellsCount for the conversion.
        float minHeightCell = getCurrentCellsCount(minHeight);
        LogHelper.Debug(LOG_TAG, "minHeightCell = " + String.valueOf(minHeightCell));
        // More than two cells of minimum height selects the large layout, e.g. 180 dp gives 3.0
        // cells and is large, 110 dp gives 2.0 and is not.
        boolean isLarge = minHeightCell > 2;
        LogHelper.Debug(LOG_TAG, "Is large = " + String.valueOf(isLarge));
        SharedPreferenceHelper.saveIsLargePref(context, appWidgetId, isLarge);

        // update current widget
        updateAppWidget(context, appWidgetManager, appWidgetId, isLarge);
    }

    /**
     * Approximates grid cells from a dp size as (dp + 30) / 70, e.g. 40 dp gives 1.0 and 250 dp
     * gives 4.0.
     */
    static float getCurrentCellsCount(int dimention) {
        return ((float) dimention + 30) / 70;
    }

    /**
     * Broadcasts an update of the one widget to this provider, as the host does.
     */
    static PendingIntent getUpdatePendingIntent(Context context, int appWidgetId) {
        Intent updateIntent = new Intent(context, BehanceUserStatsWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        return PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Draws cached values straight away, then starts a background fetch whose result redraws the
     * same RemoteViews through the handler, and schedules the next update after the saved interval.
     */
    static void updateAppWidget(Context context, final AppWidgetManager appWidgetManager, int appWidgetId, final boolean isLarge) {
        String username = SharedPreferenceHelper.loadUsernamePref(context, appWidgetId);
        LogHelper.Debug(LOG_TAG, "Updating widgetId = " + String.valueOf(appWidgetId));

        int layoutId = isLarge
                ? R.layout.behance_user_stats_widget_large
                : R.layout.behance_user_stats_widget;
        // Construct the RemoteViews object
        final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        final BehanceWidgetInfo info = new BehanceWidgetInfo();
        info.setUsername(username);
        info.setWidgetId(appWidgetId);
        info.setContext(context);
        info.setUpdateHandler(new IWidgetDataUpdate() {
            @Override
            public void receiveDataResult(BehanceUserStats result) {
                updateWidgetInternal(result, info, views, isLarge, appWidgetManager);
            }
        });
        // Null makes updateWidgetInternal fall back to stored values so the widget is not blank
        // while the fetch runs.
        updateWidgetInternal(null, info, views, isLarge, appWidgetManager);

        UserStatsUpdateTask task = new UserStatsUpdateTask();
        task.execute(info);

        // Widgets configured with an interval get updated by an alarm; the host's own update
        // period is off.
        int updateIntervalInMillis = SharedPreferenceHelper.loadUpdateIntervalPref(context, appWidgetId);
        if (updateIntervalInMillis > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + updateIntervalInMillis, getUpdatePendingIntent(context, appWidgetId));
        }
    }

    /**
     * userStats may be null, meaning use persisted values; if none are stored the widget is left
     * untouched.
     */
    private static void updateWidgetInternal(BehanceUserStats userStats, final BehanceWidgetInfo info, RemoteViews views, boolean isLarge, AppWidgetManager appWidgetManager) {
        if (userStats == null) {
            userStats = new BehanceUserStats();
            if (!userStats.Deserialize(info.getContext(), info.getWidgetId())) {
                // Nothing stored yet (all counters zero), so nothing is drawn until the fetch
                // delivers data.
                return;
            }
        }

        LogHelper.Debug(LOG_TAG, "Updating widgetId = " + String.valueOf(info.getWidgetId()));
        LogHelper.Debug(LOG_TAG, "Values to set:");
        LogHelper.Debug(LOG_TAG, "\tproject_views = " + String.valueOf(userStats.getAllProjectViews()));
        LogHelper.Debug(LOG_TAG, "\tproject_appreciations = " + String.valueOf(userStats.getAllProjectLikes()));
        LogHelper.Debug(LOG_TAG, "\tprofile_views = " + String.valueOf(userStats.getAllProjectComments()));

        // Set TextView texts.
        views.setTextViewText(R.id.text_view_username, userStats.getDisplayName());
        views.setTextViewText(R.id.text_view_project_views, String.valueOf(userStats.getAllProjectViews()));
        views.setTextViewText(R.id.text_view_project_likes, String.valueOf(userStats.getAllProjectLikes()));
        views.setTextViewText(R.id.text_view_profile_views, String.valueOf(userStats.getAllProfileViews()));

        // The today counters exist only in the large layout.
        if (isLarge) {
            // set last data
            views.setTextViewText(R.id.text_view_project_views_last, String.valueOf(userStats.getTodayProjectViews()));
            views.setTextViewText(R.id.text_view_project_likes_last, String.valueOf(userStats.getTodayProjectLikes()));
        }

        if (userStats.getBitmap() != null) {
            views.setImageViewBitmap(R.id.photo_image_view, userStats.getBitmap());
        } else {
            views.setImageViewResource(R.id.photo_image_view, R.drawable.no_avatar_40x40px);
        }

        if (SharedPreferenceHelper.loadShowUpdateTimePref(info.getContext(), info.getWidgetId())) {
            LogHelper.Debug(LOG_TAG, "Showing Last update time");
            Date currentDate = Calendar.getInstance().getTime();
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(info.getContext());
            // Fixed 24-hour time pattern, while the date part follows the device's date format.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

            views.setTextViewText(R.id.text_view_last_update_time, dateFormat.format(currentDate) + " " + timeFormat.format(currentDate));
            views.setViewVisibility(R.id.text_view_last_update_time, View.VISIBLE);
        } else {
            LogHelper.Debug(LOG_TAG, "Hiding Last update time");
            views.setViewVisibility(R.id.text_view_last_update_time, View.GONE);
        }

        // Create an Intent for button click
        Intent settingsActivityIntent = new Intent(info.getContext(), BehanceUserStatsWidgetConfigureActivity.class);
        // Put widget identifier into Intent extra data
        settingsActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, info.getWidgetId());
        // Get a unique PendingIntent object as the button-click action
        PendingIntent pendingIntent = PendingIntent.getActivity(info.getContext(), info.getWidgetId(), settingsActivityIntent, 0);
        // Set the button to launch the configuration activity upon being clicked
        views.setOnClickPendingIntent(R.id.text_view_setup_activity_button, pendingIntent);

        // Saving after every draw lets the next update show these values before the network
        // returns.
        userStats.Serialize(info.getContext(), info.getWidgetId());

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(info.getWidgetId(), views);

        LogHelper.Debug(LOG_TAG, "WIDGET UPDATED");
    }
}
