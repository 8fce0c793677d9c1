package com.apptimize;

import org.json.JSONArray;

final class JsonArrayParser implements ValueParser<JSONArray> {
    @Override
    public JSONArray parse(String jsonValue) {
        return new JSONArray(jsonValue);
    }
}
