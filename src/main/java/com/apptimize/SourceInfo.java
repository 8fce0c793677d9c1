/*
 * Built only through fromJson, which turns the JSON object into a map with JsonUtil.toMap and
 * keeps that map unmodifiable.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Where a {@link ConfigItem} came from, as the server described it.
 */
public class SourceInfo {
    private final Map<String, Object> values;

    private SourceInfo(final Map<String, Object> values) {
        // Wrapped without a copy, so changes made elsewhere to the same map would still show
        // through.
        this.values = Collections.unmodifiableMap(values);
    }

    public static SourceInfo fromJson(final JSONObject json) {
        return new SourceInfo(JsonUtil.toMap(json));
    }
}
