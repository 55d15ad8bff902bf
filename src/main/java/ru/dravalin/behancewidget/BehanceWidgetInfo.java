/*
 * Bundles the inputs of one UserStatsUpdateTask run: the username to fetch, the widget id, a
 * context and the callback that receives the resulting BehanceUserStats.
 */
package ru.dravalin.behancewidget;

import android.content.Context;

public class BehanceWidgetInfo {
    private String username;
    private int widgetId;
    private IWidgetDataUpdate updateHandler;
    private Context context;
    /**
     * False unless set; the configure activity's username check sets it to true, while the
     * widget's own update leaves it false.
     */
    private boolean dontFetchDetailedInfo = false;

    public String getUsername() {
        return username;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public IWidgetDataUpdate getUpdateHandler() {
        return updateHandler;
    }

    public Context getContext() {
        return context;
    }

    public boolean getDontFetchDetailedInfo() {
        return dontFetchDetailedInfo;
    }

    public void setUsername(String val) {
        username = val;
    }

    public void setWidgetId(int val) {
        widgetId = val;
    }

    public void setUpdateHandler(IWidgetDataUpdate handler) {
        updateHandler = handler;
    }

    public void setContext(Context val) {
        context = val;
    }

    public void setDontFetchDetailedInfo(boolean val) {
        dontFetchDetailedInfo = val;
    }
}
