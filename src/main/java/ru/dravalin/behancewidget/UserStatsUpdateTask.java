/*
 * Fetches a user's statistics and profile details from the Behance REST API on a background thread
 * and hands the result to a callback on the main thread. doInBackground first downloads and parses
 * the stats JSON. Unless the widget info asks to skip it, it then fills the display name and photo
 * from a per-widget cache, falls back to the user endpoint, and caches what it downloads. The
 * context and callback from the first argument are kept in fields so the cache writer and
 * onPostExecute can use them later. A failure in any required step yields null, which the callback
 * receives as is.
 */
package ru.dravalin.behancewidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dravalin.behancewidget.helpers.LogHelper;

public class UserStatsUpdateTask extends AsyncTask<BehanceWidgetInfo, Void, BehanceUserStats> {
    private static final String LOG_TAG = UserStatsUpdateTask.class.getSimpleName();
    /**
     * Keys and file names below get '_' and the widget id appended, so each widget has its own
     * cache entry; for widget 42 the name key is user_display_name_42 and the image is
     * profile_42.png in the images directory.
     */
    private final static String USER_DISPLAY_NAME_KEY = "user_display_name";
    private final static String IMAGE_PATH_KEY = "image_path";
    private final static String IMAGE_NAME = "profile";
    private final static String IMAGE_DIR_NAME = "images";

    /**
     * Set in doInBackground from the first argument; read later by saveDataToCache,
     * saveToInternalStorage and onPostExecute.
     */
    private Context context;
    private IWidgetDataUpdate dataUpdateHandler;

    @Override
    protected BehanceUserStats doInBackground (BehanceWidgetInfo... userinfo) {
        // Only the first argument is read; any further ones are ignored.
        dataUpdateHandler = userinfo[0].getUpdateHandler();
        context = userinfo[0].getContext();
        int appWidgetId = userinfo[0].getWidgetId();
        String username = userinfo[0].getUsername();
        String resultJson;
        BehanceUserStats resultUserData = null;

        // fetch data from server
        resultJson = getDataFromServer("stats", username);
        if (resultJson == null || resultJson.equals("")) {
            // stop processing if data was not retrieved
            return null;
        }
        // A body that is not JSON, or lacks any expected field, throws and is handled the same as
        // a server-side failure.
        try {
            resultUserData = getStatsDataFromJson(resultJson);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            resultUserData = null;
        }
        if (resultUserData == null) {
            return null;
        }

        // With this flag set the result carries only the counters; the display name and bitmap are
        // not filled in.
        if (userinfo[0].getDontFetchDetailedInfo()) {
            // just return at that point
            return resultUserData;
        }

        // load user information from cache
        fillUserDetailsFromCache(context, resultUserData, appWidgetId);

        // A cached name with an absent or undecodable image file still leaves the bitmap null, so
        // both must be present to skip the network.
        if (resultUserData.getDisplayName() == null || resultUserData.getBitmap() == null) {
            // couldn't load cache - query network for user data
            LogHelper.Debug(LOG_TAG, "Unable to load cache - query server for data");
            // A failed user request, or a body whose http_code is not 200, discards the stats
            // already parsed, so the callback gets null rather than partial data.
            resultJson = getDataFromServer("user", username);
            if (resultJson == null || resultJson.equals("")) {
                // stop processing if data was not retrieved
                return null;
            }
            try {
                if (!fillUserDetailsFromJson(resultJson, resultUserData)) {
                    resultUserData = null;
                }
            } catch (JSONException ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
                resultUserData = null;
            }

            // if we were able to load detailed information from server - lets cache it locally
            if (resultUserData != null) {
                saveDataToCache(resultUserData, appWidgetId);
            }
        } else {
            LogHelper.Debug(LOG_TAG, "Data from cache has been loaded");
        }

        // The result may still lack a bitmap when the user JSON had no "100" or "115" image or the
        // download gave no image.
        return resultUserData;
    }

    private String getDataFromServer(String serverPath, String username) {
        // Declared outside the try/catch so that the connection
        // can be disconnected in the finally block.
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        // Will contain the raw JSON response as a string.
        String userInfoJsonStr = null;
        // Overridable through the behance.api.url system property; otherwise the public Behance
        // users endpoint is used.
        String urlBasePath = System.getProperty("behance.api.url", "https://api.behance.net/v2/users/");
        String clientID = "YOUR_CLIENT_ID";

        try {
            // Construct the URL for the Behance API query
            Uri builtUri = Uri.parse(urlBasePath).buildUpon()
                    .appendPath(username)
                    .appendPath(serverPath)
                    .appendQueryParameter("client_id", clientID)
                    .build();

            URL url = new URL(builtUri.toString());
            // The query is cleared before logging, so the client_id does not appear in the log.
            LogHelper.Debug(LOG_TAG, "Url to fetch: " + builtUri.buildUpon().clearQuery().build().toString());

            // Create the request to Behance API, and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Error status codes of 400 and above make getInputStream throw an IOException, which
            // the catch below turns into null.
            urlConnection.connect();

            // Read the input stream into a String
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream == null) {
                // Nothing to do.
                return null;
            }
            StringBuffer buffer = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                // Every line gets a trailing newline; JSON parsing does not depend on line breaks.
                buffer.append("\n");
            }

            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }
            userInfoJsonStr = buffer.toString();


        } catch (IOException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            // If the code didn't successfully get the user info, there's no point in attempting
            // to parse it.
            return null;
        } finally{
            // The finally block also runs on the early returns, so each opened connection is
            // released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return userInfoJsonStr;
    }


    /**
     * Returns null when the body's own http_code field is not 200; a missing field throws
     * JSONException for the caller to handle. In both the today and all_time objects,
     * project_appreciations is mapped to the Likes setters.
     */
    private BehanceUserStats getStatsDataFromJson(String userInfoJsonStr)
            throws JSONException {
        LogHelper.Debug(LOG_TAG, "Result JSON string: " + userInfoJsonStr);

        JSONObject rootJson = new JSONObject(userInfoJsonStr);
        int httpResponseCode = rootJson.getInt("http_code");
        if (httpResponseCode != HttpURLConnection.HTTP_OK) {
            // query failed on server side
            return null;
        }

        BehanceUserStats result = new BehanceUserStats();

        JSONObject statsJson = rootJson.getJSONObject("stats");
        if (statsJson == null) {
            return null;
        }

        JSONObject todayJson = statsJson.getJSONObject("today");
        if (todayJson != null) {
            result.setTodayProjectViews(todayJson.getInt("project_views"));
            result.setTodayProjectLikes(todayJson.getInt("project_appreciations"));
            result.setTodayProjectComments(todayJson.getInt("project_comments"));
            result.setTodayProfileViews(todayJson.getInt("profile_views"));
        }

        JSONObject allJson = statsJson.getJSONObject("all_time");
        if (allJson != null) {
            result.setAllProjectViews(allJson.getInt("project_views"));
            result.setAllProjectLikes(allJson.getInt("project_appreciations"));
            result.setAllProjectComments(allJson.getInt("project_comments"));
            result.setAllProfileViews(allJson.getInt("profile_views"));
        }

        return result;

    }

    /**
     * Sets the display name as first_name and last_name joined by a space, e.g. Ann and Lee give
     * "Ann Lee", then downloads the photo. Returns true once the user object is parsed, even if no
     * photo key exists or the download yields no bitmap; returns false only when http_code is not
     * 200, and throws on missing fields.
     */
    private boolean fillUserDetailsFromJson(String userInfoJsonStr, BehanceUserStats userStatusToFill)
            throws JSONException {
        boolean returnValue = false;
        LogHelper.Debug(LOG_TAG, "Result JSON string: " + userInfoJsonStr);

        JSONObject rootJson = new JSONObject(userInfoJsonStr);
        int httpResponseCode = rootJson.getInt("http_code");

        if (httpResponseCode != HttpURLConnection.HTTP_OK) {
            // query failed on server side
            return returnValue;
        }

        JSONObject userJson = rootJson.getJSONObject("user");
        if (userJson != null) {
            // Parse the required information from the JSON result
            userStatusToFill.setDisplayName(userJson.getString("first_name") + " " + userJson.getString("last_name"));
            returnValue = true;
            // getJSONObject throws if the user has no images object, which aborts the whole detail
            // load.
            JSONObject imagesJson = userJson.getJSONObject("images");
            // Pick user image ("100" first, then "115")
            if (imagesJson != null && imagesJson.has("100")) {
                userStatusToFill.setPhotoUrl(imagesJson.getString("100"));
                if (userStatusToFill.getPhotoUrl() != null && !userStatusToFill.getPhotoUrl().equals("")) {
                    // The download runs synchronously here, on the task's background thread.
                    userStatusToFill.setBitmap(getBitmapFromURL(userStatusToFill.getPhotoUrl()));
                }
            } else if (imagesJson != null && imagesJson.has("115")) {
                userStatusToFill.setPhotoUrl(imagesJson.getString("115"));
                if (userStatusToFill.getPhotoUrl() != null && !userStatusToFill.getPhotoUrl().equals("")) {
                    userStatusToFill.setBitmap(getBitmapFromURL(userStatusToFill.getPhotoUrl()));
                }
            }
        }
        return  returnValue;
    }

    /**
     * Reads the per-widget display name from the default shared preferences and, only if it is
     * non-empty, the per-widget PNG from the private images directory. Returns true only when the
     * name is found and the file was opened and decoded without an exception; the bitmap set may
     * still be null if the file is not a decodable image.
     */
    public static boolean fillUserDetailsFromCache(Context context, BehanceUserStats userStatusToFill, int widgetId) {
        boolean returnValue = false;

        // Load context info from shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String loadUserDisplayName = prefs.getString(USER_DISPLAY_NAME_KEY + '_' + String.valueOf(widgetId), "");
        if (!loadUserDisplayName.equals("")) {
            userStatusToFill.setDisplayName(loadUserDisplayName);
            // getDir creates the directory if it does not yet exist.
            File directory = context.getDir(IMAGE_DIR_NAME, Context.MODE_PRIVATE);
            File profileImagePath = new File(directory,IMAGE_NAME + '_' + String.valueOf(widgetId)+".png");
            if (profileImagePath.exists()) {
                try {
                    FileInputStream inputStream = new FileInputStream(profileImagePath);
                    Bitmap loadBitmap = BitmapFactory.decodeStream(inputStream);
                    userStatusToFill.setBitmap(loadBitmap);
                    returnValue = true;
                    inputStream.close();
                } catch (FileNotFoundException ex) {
                    Log.e(LOG_TAG, "File on path is not found", ex);
                } catch (IOException ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
            } else {
                LogHelper.Debug(LOG_TAG, "File not found");
            }
        }
        return returnValue;
    }

    /**
     * Only a non-empty name is stored, so a blank name never overwrites a cached one. The image
     * file is written synchronously before the preference change is applied asynchronously.
     */
    private void saveDataToCache(BehanceUserStats userData, int widgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (userData.getDisplayName() != null && !userData.getDisplayName().equals("")) {
            editor.putString(USER_DISPLAY_NAME_KEY + '_' + String.valueOf(widgetId), userData.getDisplayName());
        }

        if (userData.getBitmap() != null) {
            saveToInternalStorage(userData.getBitmap(), widgetId);
        }

        editor.apply();
    }

    /**
     * Writes the bitmap as a lossless PNG, replacing any earlier file for the same widget; the
     * quality argument has no effect on PNG. Write errors are printed and swallowed, so the cache
     * may hold a name without an image, which the next run treats as a cache miss. Returns the
     * directory path, not the file path.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, int widgetId){
        LogHelper.Debug(LOG_TAG, "Saving file to internal storage");
        File directory = context.getDir(IMAGE_DIR_NAME, Context.MODE_PRIVATE);
        File myPath = new File(directory, IMAGE_NAME + '_' + String.valueOf(widgetId)+".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myPath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }

    /**
     * Returns null on any I/O failure; the connection is disconnected in either case.
     */
    public Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null rather than throwing when the response is not a decodable
            // image.
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread after doInBackground; the handler gets null on each failure path, so
     * it must accept null.
     */
    @Override
    protected void onPostExecute(BehanceUserStats userStats) {
        if (dataUpdateHandler != null) {
            dataUpdateHandler.receiveDataResult(userStats);
        }
    }
}
