package ru.dravalin.behancewidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravalin.behancewidget.HomeScreenRunner.describe;
import static ru.dravalin.behancewidget.HomeScreenRunner.openConfigureActivity;
import static ru.dravalin.behancewidget.HomeScreenRunner.waitForTasks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import ru.dravalin.behancewidget.helpers.SharedPreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class BehanceUserStatsWidgetConfigureActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server on a free port for each test; tearDown stops it so servers do not pile up
     * across tests.
     */
    private HttpServer api;
    /**
     * Shadow of the widget manager, used both to place the widget and to read the views it
     * currently shows.
     */
    private ShadowAppWidgetManager host;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // Must run before any screen or provider is used, since it sets the API URL the app reads.
        api = HomeScreenRunner.startApiStandIn(Paths.get("stubs/users.properties"));
        host = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = host.createWidget(BehanceUserStatsWidget.class, R.layout.behance_user_stats_widget);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        api.stop(0);
    }

    /**
     * Opens the screen, types the name and waits until the check it starts has ended, so callers
     * can read the status icon straight away.
     */
    private Activity typeUsername(String username) throws Exception {
        Activity activity = openConfigureActivity(widgetId);
        ((EditText) activity.findViewById(R.id.edit_text_username)).setText(username);
        waitForTasks();
        return activity;
    }

    @Test
    public void opensOnlyForAWidgetAndShowsItsSavedSettings() throws Exception {
        // Started without EXTRA_APPWIDGET_ID, the screen must finish at once with RESULT_CANCELED.
        Activity withoutId = Robolectric.buildActivity(BehanceUserStatsWidgetConfigureActivity.class).setup().get();
        assertTrue(withoutId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());

        // Settings are saved before the screen opens so that it loads them at creation; 10800000
        // ms is 3 × 3600000, i.e. 3 hours, which the test expects at spinner position 2.
        SharedPreferenceHelper.saveUsernamePref(app, widgetId, "alice");
        SharedPreferenceHelper.saveShowUpdateTimePref(app, widgetId, true);
        SharedPreferenceHelper.saveUpdateIntervalPref(app, widgetId, 10800000);
        Activity reopened = openConfigureActivity(widgetId);
        // Lets the check of the restored name finish before the icon is read.
        waitForTasks();
        assertEquals("alice", ((EditText) reopened.findViewById(R.id.edit_text_username)).getText().toString());
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkbox_show_update_time)).isChecked());
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.spinner_update_interval)).getSelectedItemPosition());
        // The saved name is checked at once.
        assertEquals("ok_16x16px", describe(reopened.findViewById(R.id.image_view_status_check)));
    }

    @Test
    public void checksTheUsernameAsItIsTyped() throws Exception {
        assertEquals("ok_16x16px", describe(typeUsername("alice").findViewById(R.id.image_view_status_check)));
        assertEquals("err_16x16px", describe(typeUsername("nobody").findViewById(R.id.image_view_status_check)));
    }

    @Test
    public void addWidgetRefusesAnEmptyOrUncheckedNameAndSavesACheckedOne() throws Exception {
        // An empty name must be refused before any check, with its own toast, leaving the result
        // canceled.
        Activity empty = typeUsername("");
        shadowOf(empty).clickMenuItem(R.id.add_widget);
        assertEquals(app.getString(R.string.need_to_fill_username), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        // A name whose check failed is refused with a different toast than an empty one.
        Activity unknown = typeUsername("nobody");
        shadowOf(unknown).clickMenuItem(R.id.add_widget);
        assertEquals(app.getString(R.string.need_to_verify_username), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());

        Activity known = typeUsername("alice");
        ((CheckBox) known.findViewById(R.id.checkbox_show_update_time)).setChecked(true);
        ((Spinner) known.findViewById(R.id.spinner_update_interval)).setSelection(3);
        // Runs the work queued by the checkbox and spinner changes before the menu click.
        waitForTasks();
        shadowOf(known).clickMenuItem(R.id.add_widget);
        // The click saves the settings and updates the widget, which fetches in the background, so
        // the test waits before reading the results.
        waitForTasks();
        assertEquals(Activity.RESULT_OK, shadowOf(known).getResultCode());
        // The result must carry the same widget id, as a launcher expects from a configuration
        // screen.
        assertEquals(widgetId, shadowOf(known).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(known.isFinishing());
        assertEquals("alice", SharedPreferenceHelper.loadUsernamePref(app, widgetId));
        assertTrue(SharedPreferenceHelper.loadShowUpdateTimePref(app, widgetId));
        // Position 3 is expected to store 43200000 ms, i.e. 12 × 3600000.
        assertEquals(43200000, SharedPreferenceHelper.loadUpdateIntervalPref(app, widgetId));
        // The full name on the placed widget shows that adding it also drew it with fetched data.
        assertEquals("Alice Example", describe(host.getViewFor(widgetId).findViewById(R.id.text_view_username)));

        // The next update comes after the chosen 12 hours, and each update schedules the next.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The 60000 ms tolerance allows for time passing between scheduling the alarm and this
        // check.
        assertEquals(43200000, next.getTriggerAtMs() - System.currentTimeMillis(), 60000);
        alarms.fireAlarm(next);
        waitForTasks();
        // After the fired update the count is still one, so each update leaves exactly one pending
        // alarm behind.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aboutLinksStartTheirIntentsOrTellThatNoAppTakesThem() throws Exception {
        Activity activity = openConfigureActivity(widgetId);
        // Parallel arrays: the i-th link expects the i-th toast here and the i-th URI below; the
        // first two are email links, the next two web links, and the last the rating link.
        int[] links = {R.id.text_view_development, R.id.text_view_development_name,
                R.id.text_view_design, R.id.text_view_design_name, R.id.button_rate_this_app};
        int[] toasts = {R.string.cant_email, R.string.cant_email,
                R.string.cant_open_web_link, R.string.cant_open_web_link, R.string.cant_rate};
        for (int i = 0; i < links.length; i++) {
            // Clears earlier toasts so the one read is from this click.
            ShadowToast.reset();
            activity.findViewById(links[i]).performClick();
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Nothing may be started while no app resolves the intents.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A made-up component; once it is registered with the filter below, the package manager
        // resolves the links' intents to it.
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Handler");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(handler);
        // One filter covers both actions and all three schemes, so each of the five intents
        // resolves.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SENDTO);
        filter.addAction(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        filter.addDataScheme("https");
        filter.addDataScheme("market");
        packageManager.addIntentFilterForActivity(handler, filter);

        String[] uris = {"mailto:", "mailto:", app.getString(R.string.designer_behance_url),
                app.getString(R.string.designer_behance_url), "market://details?id=ru.dravalin.behancewidget"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(uris[i], started.getDataString());
            // The email links send SENDTO to mailto: with the developer's address in EXTRA_EMAIL.
            if (i < 2) {
                assertEquals(Intent.ACTION_SENDTO, started.getAction());
                assertArrayEquals(new String[]{app.getString(R.string.developer_email)}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            }
        }
    }
}
