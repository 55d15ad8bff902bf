/*
 * Configuration screen for a single widget id taken from the launching intent. It lets the user
 * enter a Behance username, pick an update interval from a spinner and toggle showing the last
 * update time, with each field seeded from that widget's stored preferences. Every change to the
 * username starts a lightweight UserStatsUpdateTask check, whose callback sets isUsernameValid and
 * a status icon. Choosing the add-widget menu item saves the three preferences, redraws the widget
 * through BehanceUserStatsWidget.updateAppWidget and returns RESULT_OK with the id; leaving any
 * other way keeps the RESULT_CANCELED set in onCreate.
 */
package ru.dravalin.behancewidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ru.dravalin.behancewidget.helpers.LogHelper;
import ru.dravalin.behancewidget.helpers.SharedPreferenceHelper;

public class BehanceUserStatsWidgetConfigureActivity extends AppCompatActivity {

    private static final String LOG_TAG = BehanceUserStatsWidgetConfigureActivity.class.getSimpleName();

    /**
     * Stays INVALID_APPWIDGET_ID unless the intent extras carry the id, and onCreate then finishes
     * before any listener is attached. Every preference read or write here is keyed by this value.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private EditText editTextUsername;
    /**
     * Default of 1800000 ms (30 minutes) until the spinner reports a selection; addWidget saves it
     * for the widget's scheduled updates.
     */
    private int updateIntervalInMillis = 1800000;
    /**
     * Mirrors the checkbox and is only written to preferences by addWidget, so toggling without
     * adding changes nothing stored.
     */
    private boolean showUpdateTime = false;
    /**
     * Gate for addWidget; it is set only by the callback of a username check and cleared each time
     * a new check starts.
     */
    private boolean isUsernameValid = false;
    /**
     * Most recent username check, kept so the next check can cancel it before starting a new task.
     */
    private UserStatsUpdateTask userStatsUpdateTask;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        // add logo to title bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.inner_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.behance_user_stats_widget_configure);

        this.editTextUsername = (EditText) findViewById(R.id.edit_text_username);
        Spinner spinnerUpdateInterval = (Spinner) findViewById(R.id.spinner_update_interval);
        CheckBox checkBoxShowUpdateTime = (CheckBox) findViewById(R.id.checkbox_show_update_time);
        final ImageView imageViewUsernameStatusCheck = (ImageView) findViewById(R.id.image_view_status_check);
        final ProgressBar progressBarUsernameStatusCheck = (ProgressBar) findViewById(R.id.progress_bar_status_check);
        TextView textViewVersion = (TextView) findViewById(R.id.text_view_version);
        TextView textViewDeveloper = (TextView) findViewById(R.id.text_view_development);
        TextView textViewDeveloperName = (TextView) findViewById(R.id.text_view_development_name);
        TextView textViewDesigner = (TextView) findViewById(R.id.text_view_design);
        TextView textViewDesignerName = (TextView) findViewById(R.id.text_view_design_name);
        Button buttonRate = (Button) findViewById(R.id.button_rate_this_app);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra falls back to INVALID_APPWIDGET_ID, which the check below treats the
            // same as having no extras at all.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            LogHelper.Debug(LOG_TAG, "Current widgetId = " + String.valueOf(mAppWidgetId));
        } else {
            LogHelper.Debug(LOG_TAG, "Unable to get int-extra");
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            // Create an an adapter to describe the data set to populate the spinner
            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                    R.array.spinner_update_interval_items, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUpdateInterval.setAdapter(spinnerAdapter);

            spinnerUpdateInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Looks up the value at the same position in a parallel integer array, so the
                    // display list and the values array must keep the same length and order; for
                    // example, picking the third item stores the third value.
                    updateIntervalInMillis = getResources().getIntArray(R.array.spinner_update_interval_items_values)[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });

            // Preselects the item whose value equals the stored interval. The loop does not stop
            // on a match, so if a value appeared twice the later position would win; if none
            // matches, the selection is left unchanged.
            int[] updateIntervalValues = getResources().getIntArray(R.array.spinner_update_interval_items_values);
            int savedUpdateInterval = SharedPreferenceHelper.loadUpdateIntervalPref(BehanceUserStatsWidgetConfigureActivity.this, mAppWidgetId);
            for (int i = 0; i < updateIntervalValues.length; i++) {
                if (updateIntervalValues[i] == savedUpdateInterval) {
                    spinnerUpdateInterval.setSelection(i);
                }
            }
            // Seeded from the stored flag, so reopening the screen for an existing widget shows
            // its current choice.
            showUpdateTime = SharedPreferenceHelper.loadShowUpdateTimePref(BehanceUserStatsWidgetConfigureActivity.this, mAppWidgetId);
            checkBoxShowUpdateTime.setChecked(showUpdateTime);
            checkBoxShowUpdateTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showUpdateTime = isChecked;
                }
            });

            // Both status indicators start hidden; a check shows the progress bar, and its
            // callback swaps it for the ok or error icon.
            imageViewUsernameStatusCheck.setVisibility(View.GONE);
            progressBarUsernameStatusCheck.setVisibility(View.GONE);
            editTextUsername.setText(SharedPreferenceHelper.loadUsernamePref(BehanceUserStatsWidgetConfigureActivity.this, mAppWidgetId));

            // A stored username is checked at once, so an already configured widget can be saved
            // again without retyping. An empty field skips the check, and isUsernameValid stays
            // false.
            if (editTextUsername.getText() != null && !editTextUsername.getText().toString().equals("")) {
                checkUsernameAvailability(progressBarUsernameStatusCheck, imageViewUsernameStatusCheck);
            }


            // updating username status on text change
            editTextUsername.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Every edit, including one that empties the field, starts a fresh check that
                // cancels the previous one and clears isUsernameValid until its own result
                // arrives.
                public void afterTextChanged(Editable s) {
                    checkUsernameAvailability(progressBarUsernameStatusCheck, imageViewUsernameStatusCheck);
                }
            });

            // The version number is written in code and joined with two string resources.
            textViewVersion.setText(getString(R.string.version_text) + " 1.0 - " + getString(R.string.version_name));

            textViewDeveloper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The developer label and the developer name both open the same mail composer.
                    sendEmail(R.string.developer_email);
                }
            });

            textViewDeveloperName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail(R.string.developer_email);
                }
            });

            textViewDesigner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The designer label and the designer name both open the same web page from a
                    // string resource.
                    viewWebUrl(R.string.designer_behance_url);
                }
            });

            textViewDesignerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewWebUrl(R.string.designer_behance_url);
                }
            });

            buttonRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateApp();
                }
            });
        }
    }

    /**
     * Validates the typed username by a lightweight fetch; isUsernameValid stays false until the
     * callback of the most recent check arrives.
     */
    private void checkUsernameAvailability(final ProgressBar progressBarUsernameStatusCheck, final ImageView imageViewUsernameStatusCheck) {
        progressBarUsernameStatusCheck.setVisibility(View.VISIBLE);
        imageViewUsernameStatusCheck.setVisibility(View.GONE);
        // Cleared before the task starts, so addWidget refuses to save while the check is still
        // pending.
        isUsernameValid = false;
        final BehanceWidgetInfo info = new BehanceWidgetInfo();
        info.setUsername(editTextUsername.getText().toString());
        info.setWidgetId(mAppWidgetId);
        // Asks the task for the lighter form of the fetch; updateAppWidget leaves this flag false.
        info.setDontFetchDetailedInfo(true);
        info.setContext(getApplicationContext());
        info.setUpdateHandler(new IWidgetDataUpdate() {
            @Override
            public void receiveDataResult(BehanceUserStats result) {
                // A non-null result marks the name as valid; null shows the error icon and keeps
                // the flag false.
                if (result != null) {
                    progressBarUsernameStatusCheck.setVisibility(View.GONE);
                    imageViewUsernameStatusCheck.setVisibility(View.VISIBLE);
                    imageViewUsernameStatusCheck.setImageResource(R.drawable.ok_16x16px);
                    isUsernameValid = true;
                } else {
                    progressBarUsernameStatusCheck.setVisibility(View.GONE);
                    imageViewUsernameStatusCheck.setVisibility(View.VISIBLE);
                    imageViewUsernameStatusCheck.setImageResource(R.drawable.err_16x16px);
                    isUsernameValid = false;
                }
            }
        });
        // Cancelling first keeps at most one check tracked in userStatsUpdateTask: the one for the
        // latest text.
        if (userStatsUpdateTask != null) {
            userStatsUpdateTask.cancel(true);
        }
        userStatsUpdateTask = new UserStatsUpdateTask();
        userStatsUpdateTask.execute(info);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add-widget item is handled here; any other item goes to the superclass, and its
        // result is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.add_widget:
                addWidget();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void addWidget() {
        final String username = editTextUsername.getText().toString();

        // An empty name is reported before the validity check, so each failure gets its own toast
        // and nothing is saved.
        if (username.equals("")) {
            Toast.makeText(BehanceUserStatsWidgetConfigureActivity.this, getString(R.string.need_to_fill_username), Toast.LENGTH_SHORT).show();
        } else if (!isUsernameValid) {
            Toast.makeText(BehanceUserStatsWidgetConfigureActivity.this, getString(R.string.need_to_verify_username), Toast.LENGTH_SHORT).show();
        } else {
            // Preferences are saved before updateAppWidget, which reads the username and interval
            // back from them. Calling it first would fetch with the old or empty name and schedule
            // with the old interval.
            SharedPreferenceHelper.saveUsernamePref(BehanceUserStatsWidgetConfigureActivity.this, mAppWidgetId, username);
            SharedPreferenceHelper.saveShowUpdateTimePref(BehanceUserStatsWidgetConfigureActivity.this, mAppWidgetId, showUpdateTime);
            SharedPreferenceHelper.saveUpdateIntervalPref(BehanceUserStatsWidgetConfigureActivity.this, mAppWidgetId, updateIntervalInMillis);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(BehanceUserStatsWidgetConfigureActivity.this);
            LogHelper.Debug(LOG_TAG, "Try to update widgetId = " + String.valueOf(mAppWidgetId));
            // The size flag is read from stored preferences, as saved by the provider when the
            // host reports options. With an interval above zero, this call also sets an alarm for
            // the next update.
            BehanceUserStatsWidget.updateAppWidget(BehanceUserStatsWidgetConfigureActivity.this, appWidgetManager, mAppWidgetId, SharedPreferenceHelper.loadIsLargePref(BehanceUserStatsWidgetConfigureActivity.this, mAppWidgetId));

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // RESULT_OK replaces the RESULT_CANCELED set in onCreate, so the host keeps the
            // widget.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }

    private void sendEmail(int emailIdResource) {
        // ACTION_SENDTO with a bare mailto: URI targets mail apps; the address goes in EXTRA_EMAIL
        // as a one-element array.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(emailIdResource)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first avoids the exception startActivity throws when no app can
        // handle the intent; a toast is shown instead.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.cant_email), Toast.LENGTH_SHORT).show();
        }
    }

    private void viewWebUrl(int urlIdResource) {
        // The URL comes from a string resource and is opened by any app that handles ACTION_VIEW
        // for it.
        Uri webpage = Uri.parse(getResources().getString(urlIdResource));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // open in a separate task that is not kept in history
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.cant_open_web_link), Toast.LENGTH_SHORT).show();
        }
    }

    private void rateApp() {
        String packageName = getPackageName();
        // The market scheme needs an installed store app to handle it; without one,
        // resolveActivity returns null and the cant_rate toast is shown.
        Uri webpage = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // open in a separate task that is not kept in history
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.cant_rate), Toast.LENGTH_SHORT).show();
        }
    }
}
