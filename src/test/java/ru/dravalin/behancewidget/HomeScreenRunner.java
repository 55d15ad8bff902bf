package ru.dravalin.behancewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import ru.dravalin.behancewidget.stubs.BehanceApiStub;

/**
 * The start: plays the home screen that hosts the widget, and no more. It places a widget, opens
 * its configuration screen as a launcher does, types the username given as -Dusername, picks the
 * update interval given as -Dinterval (a label such as "3 hours") and "Add widget", and prints what
 * the screen and the widget show and when the next update is due; then it reports a taller size.
 * Not named *Test, so the test command leaves it out; the README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRunner {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager host = shadowOf(appWidgetManager);
        int widgetId = host.createWidget(BehanceUserStatsWidget.class, R.layout.behance_user_stats_widget);
        // Any task started by placing the widget must finish before the screen opens.
        waitForTasks();
        System.out.println("Placed widget " + widgetId);

        Activity activity = openConfigureActivity(widgetId);
        // With no -Dusername the default is an empty name, so the empty-name refusal is what runs.
        String username = System.getProperty("username", "");
        ((EditText) activity.findViewById(R.id.edit_text_username)).setText(username);
        waitForTasks();
        System.out.println("Username \"" + username + "\" check: " + describe(activity.findViewById(R.id.image_view_status_check)));
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_update_interval);
        // If no label matches, the default selection stays. Without -Dinterval, getProperty
        // returns null and equals(null) is false for every label.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(System.getProperty("interval"))) {
                spinner.setSelection(i);
            }
        }
        waitForTasks();
        System.out.println("Update interval: " + spinner.getSelectedItem());

        shadowOf(activity).clickMenuItem(R.id.add_widget);
        waitForTasks();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(activity).getResultIntent();
        // The result intent is null when the screen set none, so only the code is printed.
        System.out.println("Result: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + (result == null ? "" : ", widget " + result.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)));
        System.out.println("Widget:");
        printViews(host.getViewFor(widgetId));
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).peekNextScheduledAlarm();
        System.out.println("Next update: " + (next == null ? "none scheduled"
                : "in " + Math.round((next.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0) + " minutes"));

        resize(widgetId, 180);
        System.out.println("Widget resized to 180 dp high:");
        printViews(host.getViewFor(widgetId));
    }

    /**
     * Starts the Behance API stand-in from stubs/ in-process on a free port and points the app at
     * it.
     */
    static HttpServer startApiStandIn(Path usersFile) throws IOException {
        HttpServer api = BehanceApiStub.start(0, usersFile);
        // Port 0 was requested, so the real port has to come from getAddress().
        System.setProperty("behance.api.url", "http://localhost:" + api.getAddress().getPort() + "/v2/users/");
        return api;
    }

    /**
     * Opens the configuration screen for the widget, as the launcher does once it is placed.
     */
    static Activity openConfigureActivity(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), BehanceUserStatsWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() runs create, start and resume, so the views exist when this returns.
        return Robolectric.buildActivity(BehanceUserStatsWidgetConfigureActivity.class, intent).setup().get();
    }

    /**
     * Reports a new minimum height to the widget's provider, as the home screen does on a resize.
     */
    static void resize(int widgetId, int minHeightDp) throws Exception {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        Bundle options = new Bundle();
        // Only the minimum height is put in the bundle, so the provider finds no other size
        // options.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDp);
        shadowOf(appWidgetManager).getAppWidgetProviderFor(widgetId)
                .onAppWidgetOptionsChanged(RuntimeEnvironment.getApplication(), appWidgetManager, widgetId, options);
        // A resize can start a fetch. The wait makes sure the redraw is done before callers read
        // the views.
        waitForTasks();
    }

    /**
     * Robolectric runs an AsyncTask's background on a real thread: a marker behind it on the
     * serial executor waits for its end, then the main looper delivers the result.
     */
    static void waitForTasks() throws Exception {
        // This marker is a no-op task. Once it has run, every task queued before it on the serial
        // executor has ended.
        FutureTask<Void> marker = new FutureTask<>(() -> { }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // The 30 s limit makes a hung request fail with a TimeoutException instead of blocking the
        // run.
        marker.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What an image or text view shows: the drawable's resource name or bitmap size, or the text.
     */
    static String describe(View view) {
        // Visibility is checked first, so a hidden view reports "(hidden)" whatever it holds.
        if (view.getVisibility() != View.VISIBLE) {
            return "(hidden)";
        }
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            // Robolectric records the resource a drawable came from. A value of 0 or less means
            // none, as with a decoded bitmap.
            int resId = shadowOf(drawable).getCreatedFromResId();
            if (resId > 0) {
                return view.getResources().getResourceEntryName(resId);
            }
            return drawable instanceof BitmapDrawable
                    ? "bitmap " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()
                    + String.format(" #%06X", ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) & 0xFFFFFF)
                    : String.valueOf(drawable);
        }
        // Any other view is taken as a TextView, and the cast throws if it is not one.
        return String.valueOf(((TextView) view).getText());
    }

    /**
     * Only leaf views with an id are printed, depth-first. Groups themselves and leaves without an
     * id are skipped.
     */
    private static void printViews(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getId() != View.NO_ID) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + describe(view));
        }
    }
}
