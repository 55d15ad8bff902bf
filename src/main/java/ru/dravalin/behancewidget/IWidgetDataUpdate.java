/*
 * Callback that receives the Behance stats result from a background update.
 */
package ru.dravalin.behancewidget;

public interface IWidgetDataUpdate {
    void receiveDataResult(BehanceUserStats result);
}
