/*
 * Holds one experiment configuration node: a name, a description, two rule groups, an unmodifiable
 * list of variant segments and replaceable SDK options. fromJson reads these from a JSON object.
 * It falls back to default strings when the name or description is empty, and it fails when the
 * variants array is absent. toJson writes the rule groups, name, description and variants into a
 * new object, using keys from the array decoded at class load. buildGroups packages the
 * description and name with the variants into an EventBundle. As a ConfigNode it is a leaf, and
 * the matcher passed to accepts decides whether the node is accepted.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig implements ConfigSource, ConfigNode {
    private final String name;
    private final String description;
    private final AnyRules anyRules;
    private final AllRules allRules;
    private final List<Segment> variants;
    /**
     * Volatile, so a value set by setOptions on one thread is seen by getOptions on another
     * without locking; it stays ConfigData.DEFAULT until a constructor or setOptions replaces it.
     */
    private volatile ConfigData options = ConfigData.DEFAULT;

    /**
     * Filled once by the static block below; fromJson and toJson pick keys from this nine-element
     * array by index.
     */
    private static final String[] jsonKeys;

    // Decodes the stored strings with a repeating five-value XOR key
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] decrypted = new String[9];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 37;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 36;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            // Interning makes each decoded key a shared canonical String instance.
            decrypted[n] = new String(chars).intern();
        }

        jsonKeys = decrypted;
    }

    ExperimentConfig(String name, String description, AnyRules anyRules, AllRules allRules, List<Segment> variants) {
        this.name = name;
        this.description = description;
        this.anyRules = anyRules;
        this.allRules = allRules;
        // The list is wrapped, not copied, so later changes the caller makes to the passed list
        // still show through variants.
        this.variants = Collections.unmodifiableList(variants);
    }

    /** The store's config: these conditions apply to every test of the config tree, with the SDK's options. */
    ExperimentConfig(String name, String description, AnyRules anyRules, AllRules allRules, List<Segment> variants,
                     ConfigData options) {
        // Chains to the five-argument constructor first, then replaces the default options.
        this(name, description, anyRules, allRules, variants);
        this.options = options;
    }

    /** The SDK parameters that conditions and value sources read. */
    ConfigData getOptions() {
        return options;
    }

    /** The SDK parameters that the walk of the config tree loaded (see SdkParametersLoader). */
    void setOptions(ConfigData options) {
        this.options = options;
    }

    public static ExperimentConfig fromJson(JSONObject jsonObject, SessionState transientState) {
        try {
            String name = jsonObject.optString(jsonKeys[2]);
            // optString gives an empty string for a missing key, so the empty check is what
            // selects the fallback name.
            if (name == null || "".equals(name)) {
                name = jsonKeys[4];
            }

            String description = jsonObject.optString(jsonKeys[5]);
            if (description == null || "".equals(description)) {
                description = jsonKeys[3];
            }

            // Both rule groups are parsed from the same top-level object, and the session state is
            // passed to each.
            AnyRules anyRules = AnyRules.fromJson(jsonObject, transientState);
            AllRules allRules = AllRules.fromJson(jsonObject, transientState);
            JSONArray variantJsonArray = jsonObject.optJSONArray(jsonKeys[1]);
            // optJSONArray gives null for a missing or non-array entry; that case, and no other
            // field check here, raises ConditionException.
            if (variantJsonArray == null) {
                throw new ConditionException(jsonKeys[0]);
            } else {
                List<Segment> variants = Segment.fromJsonArray(variantJsonArray);
                return new ExperimentConfig(name, description, anyRules, allRules, variants);
            }
        } catch (Throwable thrown) {
            // The original Throwable is thrown again unchanged, so callers see the
            // ConditionException or a JSONException itself, although fromJson declares no checked
            // exceptions.
            throw rethrow(thrown);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Each rule group adds its own entries to the shared object before the name and
        // description are put.
        this.anyRules.writeJson(jsonObject);
        this.allRules.writeJson(jsonObject);
        jsonObject.put(jsonKeys[7], this.name);
        jsonObject.put(jsonKeys[6], this.description);
        // When the variants list is null the entry is left out, so the output may lack it.
        if (this.variants != null) {
            jsonObject.put(jsonKeys[8], Segment.toJsonArray(this.variants));
        }

        return jsonObject;
    }

    public EventBundle buildGroups() {
        List<Element> entries = new ArrayList<>();
        // The bundle gets a single label entry made from the description and then the name.
        entries.add(new ExperimentLabel(this.description, this.name));
        return new EventBundle(entries, this.variants);
    }

    @Override
    public List<TargetingCondition> getAllConditions() {
        return this.allRules.getConditions();
    }

    @Override
    public List<TargetingCondition> getAnyConditions() {
        return this.anyRules.getConditions();
    }

    @Override
    public boolean accepts(ConditionMatcher matcher) {
        // The matcher receives this node and makes the decision itself.
        return matcher.accepts(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // An empty child list marks this node as a leaf when the config tree is walked.
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
