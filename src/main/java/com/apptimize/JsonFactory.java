/*
 * Returns a new, empty JSONObject on every call.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonFactory {
    public static JSONObject createJson() {
        return new JSONObject();
    }
}
