package ru.dravalin.behancewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravalin.behancewidget.HomeScreenRunner.describe;
import static ru.dravalin.behancewidget.HomeScreenRunner.resize;
import static ru.dravalin.behancewidget.HomeScreenRunner.waitForTasks;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.dravalin.behancewidget.helpers.SharedPreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class BehanceUserStatsWidgetTest {

    /**
     * Relative to the working directory; the last test also reads it to build an altered copy.
     */
    private static final Path USERS = Paths.get("stubs/users.properties");

    /**
     * Gives each test its own folder, which is removed after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager host = shadowOf(appWidgetManager);
    private HttpServer api;
    private AppWidgetProvider provider;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        api = HomeScreenRunner.startApiStandIn(USERS);
        widgetId = host.createWidget(BehanceUserStatsWidget.class, R.layout.behance_user_stats_widget);
        // The provider instance the host made for this widget; calling it stands in for the
        // system's broadcasts.
        provider = host.getAppWidgetProviderFor(widgetId);
    }

    @After
    public void tearDown() {
        api.stop(0);
    }

    /**
     * Updates only this widget and returns before the background fetch ends.
     */
    private void update() {
        provider.onUpdate(app, appWidgetManager, new int[]{widgetId});
    }

    /**
     * Returns null when the view is not in the layout currently shown, as with today's counters in
     * the small layout.
     */
    private String shown(int viewId) {
        View view = host.getViewFor(widgetId).findViewById(viewId);
        return view == null ? null : describe(view);
    }

    @Test
    public void onUpdateDrawsTheUsersStatsAndLinksTheSetupButton() throws Exception {
        SharedPreferenceHelper.saveUsernamePref(app, widgetId, "alice");
        update();
        waitForTasks();
        assertEquals("Alice Example", shown(R.id.text_view_username));
        assertEquals("4520", shown(R.id.text_view_project_views));
        assertEquals("310", shown(R.id.text_view_project_likes));
        assertEquals("987", shown(R.id.text_view_profile_views));
        assertEquals("bitmap 100x100 #3366CC", shown(R.id.photo_image_view));
        // Without the show-time preference the time view is hidden.
        assertEquals("(hidden)", shown(R.id.text_view_last_update_time));

        SharedPreferenceHelper.saveShowUpdateTimePref(app, widgetId, true);
        update();
        waitForTasks();
        // With the preference set, the text must end in a time of the form HH:mm:ss.
        assertTrue(shown(R.id.text_view_last_update_time).matches(".+ \\d\\d:\\d\\d:\\d\\d"));

        host.getViewFor(widgetId).findViewById(R.id.text_view_setup_activity_button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The setup button must open the configuration screen for this widget's id.
        assertEquals(BehanceUserStatsWidgetConfigureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(widgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void aTallWidgetShowsTodaysCountersAndStaysLarge() throws Exception {
        SharedPreferenceHelper.saveUsernamePref(app, widgetId, "alice");
        resize(widgetId, 180);
        // A resize to 180 dp alone draws today's counters, without an explicit update.
        assertEquals("12", shown(R.id.text_view_project_views_last));
        assertEquals("3", shown(R.id.text_view_project_likes_last));
        update();
        waitForTasks();
        // A later update keeps the tall layout.
        assertEquals("12", shown(R.id.text_view_project_views_last));

        resize(widgetId, 110);
        // At 110 dp the small layout is back: today's counters are gone and the all-time ones
        // remain.
        assertNull(shown(R.id.text_view_project_views_last));
        assertEquals("4520", shown(R.id.text_view_project_views));
    }

    @Test
    public void onDeletedDropsTheWidgetsSettingsAndUpdates() throws Exception {
        SharedPreferenceHelper.saveUsernamePref(app, widgetId, "alice");
        SharedPreferenceHelper.saveShowUpdateTimePref(app, widgetId, true);
        // 3600000 ms is one hour; the update below is expected to schedule one alarm.
        SharedPreferenceHelper.saveUpdateIntervalPref(app, widgetId, 3600000);
        update();
        waitForTasks();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        provider.onDeleted(app, new int[]{widgetId});
        // After onDeleted the name reads as empty, the show-time flag as false and no alarm is
        // left.
        assertEquals("", SharedPreferenceHelper.loadUsernamePref(app, widgetId));
        assertFalse(SharedPreferenceHelper.loadShowUpdateTimePref(app, widgetId));
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void storedCountersAreDrawnBeforeTheFetchAndWhenItFails() throws Exception {
        SharedPreferenceHelper.saveUsernamePref(app, widgetId, "nobody");
        BehanceUserStats stored = new BehanceUserStats();
        stored.setAllProjectViews(77);
        stored.Serialize(app, widgetId);
        update();
        // Checked before waiting, so the stored 77 is drawn without the fetch.
        assertEquals("77", shown(R.id.text_view_project_views));
        waitForTasks();
        assertEquals("77", shown(R.id.text_view_project_views));
        // The failed fetch keeps the stored counter and the default avatar.
        assertEquals("no_avatar_40x40px", shown(R.id.photo_image_view));
    }

    @Test
    public void withNothingStoredAFailedFetchLeavesTheWidgetAsItWas() throws Exception {
        SharedPreferenceHelper.saveUsernamePref(app, widgetId, "nobody");
        update();
        waitForTasks();
        // With nothing stored and the fetch failed, the counter stays empty.
        assertEquals("", shown(R.id.text_view_project_views));
        assertEquals("no_avatar_40x40px", shown(R.id.photo_image_view));
    }

    @Test
    public void theNextUpdateTakesNameAndPhotoFromTheCache() throws Exception {
        SharedPreferenceHelper.saveUsernamePref(app, widgetId, "alice");
        update();
        waitForTasks();

        // A second stand-in whose alice has other details and counters.
        Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(USERS)) {
            users.load(reader);
        }
        // Name, photo colour and one counter differ from the first file.
        users.setProperty("alice.first_name", "Changed");
        users.setProperty("alice.photo_color", "FF0000");
        users.setProperty("alice.all_time.project_views", "1");
        Path changed = folder.newFile("users.properties").toPath();
        try (Writer writer = Files.newBufferedWriter(changed)) {
            users.store(writer, null);
        }
        api.stop(0);
        // Restarts on a new free port; startApiStandIn points the app at it again.
        api = HomeScreenRunner.startApiStandIn(changed);

        update();
        waitForTasks();
        // The counter comes from the new fetch while name and photo are still the first ones, so
        // those are served from a cache.
        assertEquals("1", shown(R.id.text_view_project_views));
        assertEquals("Alice Example", shown(R.id.text_view_username));
        assertEquals("bitmap 100x100 #3366CC", shown(R.id.photo_image_view));
    }
}
