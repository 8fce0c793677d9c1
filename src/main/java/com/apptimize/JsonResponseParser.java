/*
 * Parses a string into a JSONObject; malformed text, or text that is not a JSON object, throws
 * JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponseParser implements ValueParser<JSONObject> {
    @Override
    public JSONObject parse(String jsonValue) throws JSONException {
        return new JSONObject(jsonValue);
    }
}
