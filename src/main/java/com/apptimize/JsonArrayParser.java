/*
 * Parses a string into a JSONArray and throws JSONException when the text is not a valid JSON
 * array.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements ValueParser<JSONArray> {
    @Override
    public JSONArray parse(String jsonValue) throws JSONException {
        return new JSONArray(jsonValue);
    }
}
