/*
 * Builds the JSON in its constructor. Rules go through EventBundle.toJsonArray, while name and
 * description are put as they are, so a null description leaves its key out.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a {@link RemoteConfig}, under the keys that {@link RemoteConfig#fromJson} reads.
 */
class RemoteConfigJson extends JSONObject {
    RemoteConfigJson(final RemoteConfig config) throws JSONException {
        super();
        put(RemoteConfig.jsonKeys[1], EventBundle.toJsonArray(config.rules));
        put(RemoteConfig.jsonKeys[0], config.name);
        put(RemoteConfig.jsonKeys[2], config.description);
    }
}
