/*
 * Holds one parsed action: its name, bucket ranges, optional SDK parameters, any/all targeting
 * rules and child nodes. Instances are built only through fromJson and written back by toJson.
 * fromJson turns a missing range array into an empty ItemList and missing parameters into null.
 * AnyRules and AllRules each read their own key from the same JSON object. As a ConfigNode, it
 * passes itself to a ConditionMatcher through accepts and reports children that are empty whenever
 * it was parsed from JSON.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named action of a {@link PayloadConfig}: it applies to users whose bucket falls in one of its
 * ranges, and may carry SDK parameters and the config-tree nodes (tests) that its users get.
 */
public class Action implements ConfigSource, ConfigNode {
    // JSON keys, blank like the package's other hidden keys
    private static final String NAME_KEY = "";
    private static final String BUCKETING_KEY = "";
    private static final String PARAMETERS_KEY = "";

    private final String name;
    private final ItemList bucketing;
    private final ConfigData parameters;
    private final AnyRules anyRules;
    private final AllRules allRules;
    private final List<ConfigNode> children;

    private Action(final String name, final ItemList bucketing, final ConfigData parameters,
                   final AnyRules anyRules, final AllRules allRules, final List<ConfigNode> children) {
        this.name = name;
        this.bucketing = bucketing;
        this.parameters = parameters;
        this.anyRules = anyRules;
        this.allRules = allRules;
        // Wrapped so that callers of getChildren cannot add or remove nodes.
        this.children = Collections.unmodifiableList(children);
    }

    public static Action fromJson(final JSONObject json, final SessionState state) throws JSONException {
        final JSONArray ranges = json.optJSONArray(BUCKETING_KEY);
        final JSONObject parameters = json.optJSONObject(PARAMETERS_KEY);
        return new Action(
                json.optString(NAME_KEY, null),
                ranges == null ? ItemList.empty() : ItemList.fromJson(ranges),
                parameters == null ? null : ConfigData.fromJson(parameters),
                AnyRules.fromJson(json, state),
                AllRules.fromJson(json, state),
                Collections.<ConfigNode>emptyList());
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // The rule objects write first, and each adds its key only when it has something to write,
        // so an action parsed without rules is written back without them.
        anyRules.writeJson(json);
        allRules.writeJson(json);
        json.put(NAME_KEY, name);
        json.put(BUCKETING_KEY, bucketing.toJson());
        // Parameters are optional, so the key is left out instead of written when there are none.
        if (parameters != null) {
            json.put(PARAMETERS_KEY, parameters.toJson());
        }
        return json;
    }

    public String getName() {
        return name;
    }

    /** The bucket ranges [low, high) of users this action applies to. */
    public ItemList getBucketing() {
        return bucketing;
    }

    /** The SDK parameters this action sets, or null. */
    public ConfigData getParameters() {
        return parameters;
    }

    @Override
    public List<TargetingCondition> getAnyConditions() {
        return anyRules.getConditions();
    }

    @Override
    public List<TargetingCondition> getAllConditions() {
        return allRules.getConditions();
    }

    @Override
    public boolean accepts(final ConditionMatcher matcher) {
        return matcher.accepts(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        return children;
    }
}
