/*
 * Holds a session's config tree and flat config items, with depth-first test lookups, a merge that
 * lets a newer list replace root tests by id, and a positional JSON round trip. toJson writes
 * [eventCount, tests] and fromJson reads the same indexes back, so the two must change together.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the server sent for the user: the config tree that the experiment manager walks (tests, bucketed
 * payloads and their nodes) and the values it sets directly by key ({@link ConfigItem}s). Its JSON form (the
 * server's answer, the stored session) holds the tests at its root, positionally, so that it does not rest on the
 * hidden keys; rules and change sets keep their own JSON forms.
 */
final class TestList implements TestSource {
    private final List<ConfigNode> roots;
    private final List<ConfigItem> items;
    private final int eventCount;

    TestList(List<? extends ConfigNode> roots, int eventCount) {
        this(roots, Collections.<ConfigItem>emptyList(), eventCount);
    }

    TestList(List<? extends ConfigNode> roots, List<ConfigItem> items, int eventCount) {
        // Copies before wrapping, so later changes to the caller's lists never reach this object
        // and the getters hand out read-only views.
        this.roots = Collections.unmodifiableList(new ArrayList<ConfigNode>(roots));
        this.items = Collections.unmodifiableList(new ArrayList<ConfigItem>(items));
        this.eventCount = eventCount;
    }

    List<ConfigNode> getRoots() {
        return roots;
    }

    List<ConfigItem> getItems() {
        return items;
    }

    /**
     * Rebuilds the whole depth-first list on each call and returns the first test with the id, or
     * null. Nested tests are found too, and a duplicate id resolves to the one met first.
     */
    Enrollment getTest(long testId) {
        for (Enrollment test : getAllTests()) {
            if (test.getTestId() == testId) {
                return test;
            }
        }
        return null;
    }

    /**
     * @return every test of the tree, depth-first
     */
    List<Enrollment> getAllTests() {
        final List<Enrollment> tests = new ArrayList<Enrollment>();
        collect(roots, tests);
        return Collections.unmodifiableList(tests);
    }

    /**
     * Pre-order walk: a node is added before its children, and a test's own children are still
     * walked, so tests under tests are collected.
     */
    private static void collect(List<ConfigNode> nodes, List<Enrollment> tests) {
        for (ConfigNode node : nodes) {
            if (node instanceof Enrollment) {
                tests.add((Enrollment) node);
            }
            collect(node.getChildren(), tests);
        }
    }

    /**
     * @return a list holding these roots and items, a root test replaced by the given one of its id, the given
     * ones joined
     */
    TestList merge(TestList other) {
        // A root test is dropped when the other list has a root test of the same id, while
        // non-test roots always stay. Other's roots then go at the end, so a replacement moves:
        // [A(1), X, B(2)] merged with [B'(2), C(3)] gives [A, X, B', C].
        final List<ConfigNode> merged = new ArrayList<ConfigNode>();
        for (ConfigNode root : roots) {
            if (!(root instanceof Enrollment) || other.findRoot(((Enrollment) root).getTestId()) == null) {
                merged.add(root);
            }
        }
        merged.addAll(other.roots);
        // Items are concatenated without any check for duplicates.
        final List<ConfigItem> joined = new ArrayList<ConfigItem>(items);
        joined.addAll(other.items);
        // The larger event count wins, e.g. 5 and 3 give 5.
        return new TestList(merged, joined, Math.max(eventCount, other.eventCount));
    }

    /**
     * Looks only at roots, so a nested test with a matching id causes no replacement in merge.
     */
    private Enrollment findRoot(long testId) {
        for (ConfigNode root : roots) {
            if (root instanceof Enrollment && ((Enrollment) root).getTestId() == testId) {
                return (Enrollment) root;
            }
        }
        return null;
    }

    @Override
    public int getEventCount() {
        return eventCount;
    }

    @Override
    public List<Enrollment> getTestedTests() {
        return getAllTests();
    }

    JSONArray toJson() throws JSONException {
        final JSONArray list = new JSONArray();
        // Only root tests are written; other roots and the items are not, so fromJson returns
        // neither.
        for (ConfigNode root : roots) {
            if (!(root instanceof Enrollment)) {
                continue;
            }
            final Enrollment test = (Enrollment) root;
            final JSONArray nodes = new JSONArray();
            for (Node node : test.getNodes()) {
                // Each node starts as [rules] and then gets either type name, key, value and
                // usesDefault, or its source's JSON. A node of any other kind is left out.
                final JSONArray json = new JSONArray().put(rulesJson(node.getAnyRules(), node.getAllRules()));
                if (node instanceof ExperimentValue) {
                    final ExperimentValue value = (ExperimentValue) node;
                    nodes.put(json.put(value.getType().getName()).put(value.getKey()).put(value.getValue())
                            .put(value.usesDefault()));
                } else if (node instanceof JsonUpdate) {
                    nodes.put(json.put(((JsonUpdate) node).getSource().toJson()));
                }
            }
            // Slots are read back by index in fromJson: 0 test id, 1 variant id, 2 name, 3 label,
            // 4 variant name, 5 enrolled time, 6 cycle, 7 variant index, 8 rules, 9 nodes.
            list.put(new JSONArray().put(test.getTestId()).put(test.getVariantId()).put(test.getTestName())
                    .put(test.getVariantLabel()).put(test.getVariantName()).put(test.getEnrolledTime())
                    .put(test.getCycle()).put(test.getVariantIndex())
                    .put(rulesJson(test.getAnyRules(), test.getAllRules())).put(nodes));
        }
        return new JSONArray().put(eventCount).put(list);
    }

    /**
     * Rules are written as [any, all], each a JSONObject filled by writeJson, and readers take
     * slot 0 then slot 1.
     */
    private static JSONArray rulesJson(AnyRules anyRules, AllRules allRules) throws JSONException {
        final JSONObject any = new JSONObject();
        anyRules.writeJson(any);
        final JSONObject all = new JSONObject();
        allRules.writeJson(all);
        return new JSONArray().put(any).put(all);
    }

    /**
     * @return the tests of the given form; none for null
     */
    static TestList fromJson(JSONArray json, SessionState state) throws JSONException {
        final List<Enrollment> tests = new ArrayList<Enrollment>();
        // A null form yields an empty list with event count 0. A present form must hold both
        // slots, or the getters throw JSONException.
        final JSONArray list = json == null ? new JSONArray() : json.getJSONArray(1);
        for (int i = 0; i < list.length(); i++) {
            final JSONArray test = list.getJSONArray(i);
            final List<Node> nodes = new ArrayList<Node>();
            final JSONArray nodeList = test.getJSONArray(9);
            for (int n = 0; n < nodeList.length(); n++) {
                final Node node = nodeFromJson(nodeList.getJSONArray(n), state);
                if (node != null) {
                    nodes.add(node);
                }
            }
            final JSONArray rules = test.getJSONArray(8);
            // Variant id and enrolled time may be JSON null and become null, but cycle and variant
            // index must be numbers.
            tests.add(new Enrollment(AnyRules.fromJson(rules.getJSONObject(0), state),
                    AllRules.fromJson(rules.getJSONObject(1), state), test.getLong(0),
                    test.isNull(1) ? null : test.getLong(1), stringAt(test, 2), stringAt(test, 3), stringAt(test, 4),
                    nodes, test.isNull(5) ? null : test.getLong(5), test.getInt(6), test.getInt(7)));
        }
        return new TestList(tests, json == null ? 0 : json.getInt(0));
    }

    private static Node nodeFromJson(JSONArray json, SessionState state) throws JSONException {
        final JSONArray rules = json.getJSONArray(0);
        final AnyRules anyRules = AnyRules.fromJson(rules.getJSONObject(0), state);
        final AllRules allRules = AllRules.fromJson(rules.getJSONObject(1), state);
        // The shape of slot 1 picks the kind: an object means a JsonUpdate, and anything else is a
        // type name for a typed value.
        if (json.opt(1) instanceof JSONObject) {
            return new JsonUpdate(EventBundle.fromJson(json.getJSONObject(1)), anyRules, allRules);
        }
        final String type = json.getString(1);
        final String key = json.getString(2);
        final boolean usesDefault = json.getBoolean(4);
        // Type names must match Class.getName() exactly, e.g. "java.lang.Integer". An
        // ApptimizeTest node keeps its value as a string.
        if (type.equals(ApptimizeTest.class.getName())) {
            return new ScopedNode(key, json.getString(3), usesDefault, anyRules, allRules);
        }
        if (type.equals(String.class.getName())) {
            return new StringNode(key, stringAt(json, 3), usesDefault, anyRules, allRules);
        }
        if (type.equals(Integer.class.getName())) {
            return new IntNode(key, json.getInt(3), usesDefault, anyRules, allRules);
        }
        if (type.equals(Double.class.getName())) {
            return new DoubleNode(key, json.getDouble(3), usesDefault, anyRules, allRules);
        }
        if (type.equals(Boolean.class.getName())) {
            return new BooleanNode(key, json.getBoolean(3), usesDefault, anyRules, allRules);
        }
        // An unknown type is logged and dropped rather than thrown, so fromJson still loads the
        // rest of the test.
        Logger.warning(TestList.class.getSimpleName(), type);
        return null;
    }

    /**
     * Turns JSON null into Java null instead of passing it to getString.
     */
    private static String stringAt(JSONArray json, int index) throws JSONException {
        return json.isNull(index) ? null : json.getString(index);
    }
}
