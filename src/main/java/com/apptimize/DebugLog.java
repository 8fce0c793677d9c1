/*
 * Every trace goes through log(), which drops the message while paused and otherwise sends it to
 * the console logger; the helper methods only build the message text. The flag is volatile, so a
 * pause or resume on one thread takes effect for logging on other threads.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * Debug trace of enrollment, hooks, views and preview traffic; paused while
 * the preview connection is down.
 */
final class DebugLog {
    private static final String TAG = DebugLog.class.getSimpleName();
    private static volatile boolean paused = false;

    private DebugLog() {
    }

    static void log(String message) {
        if (!paused) {
            Logger.debugConsole(TAG, message);
        }
    }

    static void trace(String message, Object value) {
        // The message and the value are joined with nothing between them, unlike the other
        // helpers, which insert a space.
        log(message + value);
    }

    static void logCall(String tag, Method method) {
        log(tag + " " + method);
    }

    static void logView(String message, View view) {
        log(message + " " + view);
    }

    static void logItem(String message, Element item) {
        log(message + " " + item);
    }

    static void logMessage(String direction, JSONObject message) {
        log(direction + message);
    }

    static void pause() {
        paused = true;
    }

    static void resume() {
        paused = false;
    }
}
