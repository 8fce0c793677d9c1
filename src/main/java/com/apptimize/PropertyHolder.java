/*
 * Something with a boxed timestamp that renders its properties as device and user JSON arrays for
 * a given SessionState.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

interface PropertyHolder {
    Long getTimestamp();

    JSONArray toDeviceJson(SessionState environment) throws JSONException;

    JSONArray toUserJson(SessionState environment) throws JSONException;
}
