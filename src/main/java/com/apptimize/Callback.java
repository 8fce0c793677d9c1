/*
 * Reports a request's outcome: data with its connection, not modified, failed, or offline.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface Callback<T> {
    void onResponse(T data, HttpURLConnection urlConnection);

    void onNotModified();

    void onFailed();

    void onOffline();
}
