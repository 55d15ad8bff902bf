/*
 * Debug logging behind a global switch that is off by default, silencing Debug calls.
 */
package ru.dravalin.behancewidget.helpers;

import android.util.Log;

public class LogHelper {
    public static boolean LogEnabled = false;

    public static void Debug(String Tag, String Message) {

        if (LogEnabled) {
            Log.d(Tag, Message);
        }
        return;
    }
}
