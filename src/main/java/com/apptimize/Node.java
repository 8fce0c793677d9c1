/*
 * Base class for the leaves of the config tree. Each leaf holds an any-of rule set and an all-of
 * rule set. toJson writes the tag, then both rule sets, then the subclass's own fields. fromJson
 * picks the concrete subclass from the Java type of the value entry. Leaves report no children and
 * pass acceptance to the matcher, which receives the node itself.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leaf of the config tree: a variable value or a content update, with its own targeting rules.
 */
public abstract class Node implements ConfigSource, ConfigNode {
    // JSON keys, blank like the package's other hidden keys
    static final String TAG_KEY = "";
    static final String KEY_KEY = "";
    static final String VALUE_KEY = "";
    static final String DEFAULT_KEY = "";

    public static boolean debugEnabled;

    private final AnyRules anyRules;
    private final AllRules allRules;

    protected Node(final AnyRules anyRules, final AllRules allRules) {
        this.anyRules = anyRules;
        this.allRules = allRules;
    }

    /** The kind of this node as written to JSON. */
    public abstract String getTag();

    /** Writes the fields of this kind of node. */
    protected abstract void applyJson(JSONObject json) throws JSONException;

    /**
     * Subclass fields go in last, so a subclass that puts a key already written by the base class
     * replaces the earlier value.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(TAG_KEY, getTag());
        anyRules.writeJson(json);
        allRules.writeJson(json);
        applyJson(json);
        return json;
    }

    /**
     * Reads a node: a scalar value makes a variable node of its type (a Boolean one a feature flag), anything
     * else a content update.
     */
    public static Node fromJson(final JSONObject json, final SessionState state) throws JSONException {
        final AnyRules anyRules = AnyRules.fromJson(json, state);
        final AllRules allRules = AllRules.fromJson(json, state);
        // opt returns null when the value entry is missing, so a node without a value is read as a
        // content update.
        final Object value = json.opt(VALUE_KEY);
        if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean)) {
            return new JsonUpdate(EventBundle.fromJson(json), anyRules, allRules);
        }
        // getString throws a JSONException when the key is missing, so every variable node must
        // carry a key.
        final String key = json.getString(KEY_KEY);
        // optBoolean falls back to false when the entry is absent or is not a boolean.
        final boolean usesDefault = json.optBoolean(DEFAULT_KEY);
        if (value instanceof Boolean) {
            return new BooleanNode(key, (Boolean) value, usesDefault, anyRules, allRules);
        }
        if (value instanceof String) {
            return new StringNode(key, (String) value, usesDefault, anyRules, allRules);
        }
        // Only an Integer becomes an IntNode. A Long, such as a number too large for int, or a
        // Double falls through to DoubleNode: 3 gives an IntNode, while 3.0 gives a DoubleNode
        // holding 3.0.
        if (value instanceof Integer) {
            return new IntNode(key, (Integer) value, usesDefault, anyRules, allRules);
        }
        return new DoubleNode(key, ((Number) value).doubleValue(), usesDefault, anyRules, allRules);
    }

    AnyRules getAnyRules() {
        return anyRules;
    }

    AllRules getAllRules() {
        return allRules;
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
        // Double dispatch: the matcher receives this node and decides from its any-of and all-of
        // conditions.
        return matcher.accepts(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        return Collections.emptyList();
    }

    /** The name quoted for a log message. */
    public static String quote(final String name) {
        // A null name is quoted as the text null.
        return "\"" + name + "\"";
    }

    /** The key under which a node of the given kind and scope is stored. */
    public static String buildKey(final String prefix, final String scope, final String name) {
        // Concatenates prefix, optional scope and name with no separator. For example, prefix "a"
        // and name "b" give "ab" with a null scope, and "asb" with scope "s".
        final StringBuilder key = new StringBuilder(prefix);
        if (scope != null) {
            key.append(scope);
        }
        return key.append(name).toString();
    }
}
