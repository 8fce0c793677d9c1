/*
 * Holds server-set parameters and converts them to and from JSON. fromJson fills a field only when
 * its key is present, and toJson omits null fields through putOpt, so an unset field stays unset
 * across a round trip. DEFAULT leaves every number null but gives empty lists and empty extras
 * rather than nulls.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK parameters set by the server: timings, limits, lists and extras. A null field is not set.
 */
public class ConfigData {
    // JSON keys, blank like the package's other hidden keys
    private static final String TIMEOUT_KEY = "";
    private static final String RETRY_DELAY_KEY = "";
    private static final String INTERVAL_KEY = "";
    private static final String LIMIT_KEY = "";
    private static final String ALLOW_KEY = "";
    private static final String DENY_KEY = "";
    private static final String TAGS_KEY = "";
    private static final String HOSTS_KEY = "";
    private static final String EXTRAS_KEY = "";

    /**
     * Unlike fromJson, which yields null lists for missing keys, DEFAULT uses empty collections,
     * so toJson of DEFAULT writes empty arrays and an empty object.
     */
    public static final ConfigData DEFAULT = new ConfigData(null, null, null, null,
            Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String, String>emptyMap());

    /**
     * Boxed, so an unset value is null and stays distinct from 0.
     */
    public final Long timeoutMs;
    public final Long retryDelayMs;
    public final Long intervalMs;
    public final Long limitBytes;
    /**
     * The lists are unmodifiable only when built by readList or DEFAULT; a list passed to the
     * constructor is kept as given.
     */
    public final List<String> allowList;
    public final List<String> denyList;
    public final List<String> tags;
    public final List<String> hosts;
    public final Map<String, String> extras;

    public ConfigData(final Long timeoutMs, final Long retryDelayMs, final Long intervalMs, final Long limitBytes,
                      final List<String> allowList, final List<String> denyList, final List<String> tags,
                      final List<String> hosts, final Map<String, String> extras) {
        this.timeoutMs = timeoutMs;
        this.retryDelayMs = retryDelayMs;
        this.intervalMs = intervalMs;
        this.limitBytes = limitBytes;
        this.allowList = allowList;
        this.denyList = denyList;
        this.tags = tags;
        this.hosts = hosts;
        this.extras = extras;
    }

    public static ConfigData fromJson(final JSONObject json) throws JSONException {
        // optJSONObject returns null when the key is missing or holds a non-object, and extras is
        // then null.
        final JSONObject extras = json.optJSONObject(EXTRAS_KEY);
        // Extras are parsed as String values by JsonUtil.parseMap and copied into a mutable
        // HashMap.
        return new ConfigData(
                readLong(json, TIMEOUT_KEY),
                readLong(json, RETRY_DELAY_KEY),
                readLong(json, INTERVAL_KEY),
                readLong(json, LIMIT_KEY),
                readList(json, ALLOW_KEY),
                readList(json, DENY_KEY),
                readList(json, TAGS_KEY),
                readList(json, HOSTS_KEY),
                extras == null ? null : new HashMap<String, String>(JsonUtil.parseMap(extras, String.class)));
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // putOpt skips null values, so unset fields are left out instead of being written as JSON
        // null.
        json.putOpt(TIMEOUT_KEY, timeoutMs);
        json.putOpt(RETRY_DELAY_KEY, retryDelayMs);
        json.putOpt(INTERVAL_KEY, intervalMs);
        json.putOpt(LIMIT_KEY, limitBytes);
        json.putOpt(ALLOW_KEY, allowList == null ? null : new JSONArray(allowList));
        json.putOpt(DENY_KEY, denyList == null ? null : new JSONArray(denyList));
        json.putOpt(TAGS_KEY, tags == null ? null : new JSONArray(tags));
        json.putOpt(HOSTS_KEY, hosts == null ? null : new JSONArray(hosts));
        // new JSONObject(Map) copies the map's entries.
        json.putOpt(EXTRAS_KEY, extras == null ? null : new JSONObject(extras));
        return json;
    }

    private static Long readLong(final JSONObject json, final String key) throws JSONException {
        // has() is also true for a JSON null, and getLong then throws JSONException; a numeric
        // string such as "5" is coerced to 5.
        return json.has(key) ? Long.valueOf(json.getLong(key)) : null;
    }

    private static List<String> readList(final JSONObject json, final String key) throws JSONException {
        // A key holding a non-array value also yields null, just like a missing key.
        final JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        final List<String> list = new ArrayList<String>(array.length());
        for (int index = 0; index < array.length(); index++) {
            // getString coerces non-string elements, so the number 5 becomes "5".
            list.add(array.getString(index));
        }
        // Read-only, so callers cannot change a parsed list.
        return Collections.unmodifiableList(list);
    }
}
