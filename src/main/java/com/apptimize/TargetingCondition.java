/*
 * Parses, serializes and evaluates one node of a targeting rule tree in three-valued logic: TRUE,
 * FALSE, or null for unknown. parse takes at most one of five operand kinds, an operator, and a
 * value whose shape OPERATOR_TYPES picks from the operator: child conditions, a list, a set, a map
 * or a scalar. evaluate resolves the operand against a SessionState and dispatches on that shape
 * to the scalar, list, set, map, logical or source checks, recursing for logical nodes; toJson
 * writes the same shapes back. Helpers expand property templates into URLs and compare version
 * strings match by match.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetingCondition {

    final static String TAG = TargetingCondition.class.getSimpleName();

    /**
     * Each operator's value shape; parse, toJson and evaluate all branch on it, so an operator
     * missing here is typed UNKNOWN, keeps its raw JSON value and always evaluates to null.
     */
    private final static Map<Operator, ValueType> OPERATOR_TYPES = new HashMap<>();

    static {
        OPERATOR_TYPES.put(Operator.EQUALS, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.MATCHES, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.NOT_MATCHES, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.GREATER_THAN, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.LESS_THAN, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.IS_TRUE, ValueType.SCALAR);

        OPERATOR_TYPES.put(Operator.SEGMENT_MATCHES, ValueType.MAP);

        OPERATOR_TYPES.put(Operator.IN, ValueType.LIST);
        OPERATOR_TYPES.put(Operator.NOT_IN, ValueType.LIST);

        OPERATOR_TYPES.put(Operator.INTERSECTS, ValueType.SET);

        OPERATOR_TYPES.put(Operator.AND, ValueType.CONDITIONS);
        OPERATOR_TYPES.put(Operator.OR, ValueType.CONDITIONS);
        OPERATOR_TYPES.put(Operator.NOT, ValueType.CONDITIONS);
        OPERATOR_TYPES.put(Operator.RESULT_UNKNOWN, ValueType.CONDITIONS);
        OPERATOR_TYPES.put(Operator.RESULT_KNOWN, ValueType.CONDITIONS);

        OPERATOR_TYPES.put(Operator.IS_NULL, ValueType.SOURCE);
        OPERATOR_TYPES.put(Operator.IS_NOT_NULL, ValueType.SOURCE);
        OPERATOR_TYPES.put(Operator.HAS_KEY, ValueType.SOURCE);
        OPERATOR_TYPES.put(Operator.LACKS_KEY, ValueType.SOURCE);
        OPERATOR_TYPES.put(Operator.IS_OPERATOR, ValueType.SOURCE);
        OPERATOR_TYPES.put(Operator.IS_NOT_OPERATOR, ValueType.SOURCE);
    }

    /**
     * Set in the last static block; compareVersions parses every match with Integer.parseInt, so a
     * match that is not a valid int throws NumberFormatException, which compareStrings turns into
     * an unknown result.
     */
    private static final Pattern VERSION_PATTERN;
    private ValueType type;
    private Operand operand;
    private Operator operator;
    /**
     * Holds a List of child conditions, a List of strings and numbers, a Set of strings, a Map of
     * strings, or a lone string or number, according to type; null when the JSON gave none.
     */
    private Object value;
    private SessionState context;

    private TargetingCondition(ValueType type, Operand operand, Operator operator, Object value, SessionState context) {
        this.type = type;
        this.operand = operand;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    public static TargetingCondition parse(JSONObject json, SessionState context) {
        try {
            String constant = json.optString(STRINGS[11], null);
            // Each present operand key replaces the operand chosen before it, but the count check
            // at the end rejects more than one, so at most one kind survives.
            Operand operand = null;
            if (constant != null) {
                operand = new ConstantOperand(constant);
            }

            String stringParam = json.optString(STRINGS[14], null);
            if (stringParam != null) {
                operand = new StringParameter(stringParam);
            }

            String valueProperty = json.optString(STRINGS[13], null);
            if (valueProperty != null) {
                operand = new ValueProperty(valueProperty);
            }

            String eventAttribute = json.optString(STRINGS[17], null);
            if (eventAttribute != null) {
                operand = new AttributeOperand(eventAttribute, context);
            }

            String propertyName = json.optString(STRINGS[16], null);
            if (propertyName != null) {
                operand = new PropertyOperand(propertyName);
            }

            Object value = null;
            Operator operator = parseOperator(json.optString(STRINGS[15]));
            // The operator fixes the expected shape of the value; an unrecognised operator maps to
            // UNKNOWN here.
            ValueType type = typeOf(operator);
            if (type == ValueType.CONDITIONS) {
                JSONArray array  = json.optJSONArray(STRINGS[7]);
                if (array == null) {
                    value = null;
                } else {
                    List<TargetingCondition> result = new ArrayList<TargetingCondition>();
                    // A child that fails to parse becomes a null entry instead of failing its
                    // parent, keeping positions; evaluateLogical reads such entries as unknown,
                    // and toJson writes them as JSON null.
                    for (int index = 0; index != array.length(); ++index) {
                        try {
                            result.add(TargetingCondition.parse(array.getJSONObject(index), context));
                        } catch (Exception e) {
                            result.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(result);
                }
            } else if (type == ValueType.LIST) {
                JSONArray array  = json.optJSONArray(STRINGS[9]);
                if (array == null) {
                    value = null;
                } else {
                    List<Object> result = new ArrayList<Object>();
                    for (int index = 0; index != array.length(); ++index) {
                        // JSON nulls and entries that are neither strings nor numbers are kept as
                        // null placeholders; evaluateListIn treats them as unknown, so IN over [1,
                        // true] can only be TRUE, when the operand matches 1, or null.
                        if (array.isNull(index)) {
                            result.add(null);
                        } else {
                            Object item = array.get(index);
                            if (item instanceof String || item instanceof Number) {
                                result.add(array.get(index));
                            } else {
                                result.add(null);
                            }
                        }
                    }
                    value = Collections.unmodifiableList(result);
                }
            } else if (type == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray array  = json.optJSONArray(STRINGS[6]);
                if (array == null) {
                    value = null;
                } else {
                    Set<Object> result = new java.util.HashSet<Object>();
                    for (int index = 0; index != array.length(); ++index) {
                        if (array.isNull(index)) {
                            result.add(null);
                        } else {
                            Object item = array.get(index);
                            if (item instanceof String) {
                                result.add(array.get(index));
                            } else if (item instanceof Integer || item instanceof Number) {
                                result.add(array.get(index).toString());
                            } else {
                                result.add(null);
                            }
                        }
                    }
                    value = Collections.unmodifiableSet(result);
                }
            } else if (type == ValueType.MAP && operator == Operator.SEGMENT_MATCHES) {
                JSONObject object = json.optJSONObject(STRINGS[12]);
                if (object == null) {
                    value = null;
                } else {
                    Map<String,Object> map = JsonUtil.toMap(object);
                    // The parsed map is retyped to String values and frozen; evaluateMapMatch
                    // builds a Segment from it.
                    Map<String,String> result = MapUtil.castValues(map,String.class);
                    value = Collections.unmodifiableMap(result);
                }
            } else if (type == ValueType.SCALAR || type == ValueType.SOURCE) {
                // Only a string or number value is kept; anything else leaves value null. A null
                // value still evaluates: compareValues with a boolean operand and IS_TRUE returns
                // the operand itself, and source operators fall back to fixed answers.
                if (!json.isNull(STRINGS[4])) {
                    Object item = json.get(STRINGS[5]);
                    if (item instanceof String || item instanceof Number) {
                        value = item;
                    }
                }
            } else {
                // Unknown shapes keep the raw JSON value; evaluate returns null for them without
                // looking at it.
                Logger.debug(TAG, STRINGS[3]);
                value = json.opt(STRINGS[8]);
            }

            // Counts the five raw strings rather than the operand, since the operand variable only
            // keeps the last one set.
            if (MapUtil.countNonNull(constant, stringParam, valueProperty, eventAttribute, propertyName) > 1) {
                throw new JSONException(STRINGS[10]);
            }

            return new TargetingCondition(type, operand, operator, value, context);
        } catch (Throwable thrown) {
            // rethrow throws the caught throwable unchanged, checked or not, so a JSONException
            // reaches the caller unwrapped although parse declares no checked exceptions.
            throw rethrow(thrown);
        }
    }

    /**
     * Writes the operand's own keys, always the operator's name, then the value under a key chosen
     * by type; with a null value only operand keys and the operator appear.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        if (operand != null) {
            operand.writeJson(result);
        }

        result.put(STRINGS[45], operatorName(operator));

        if (value == null) {
            return result;
        }

        if (type == ValueType.CONDITIONS) {
            List<TargetingCondition> list = (List<TargetingCondition>)value;
            JSONArray conditionList = new JSONArray();
            for (TargetingCondition condition : list) {
                // Null children from failed parses stay as JSON null, keeping positions.
                if (condition == null) {
                    conditionList.put(JSONObject.NULL);
                } else {
                    conditionList.put(condition.toJson());
                }
            }
            result.put(STRINGS[46], conditionList);
        } else if (type == ValueType.LIST) {
            List<Object> list = (List<Object>)value;
            JSONArray valueList = new JSONArray();
            for (Object item : list) {
                valueList.put(item);
            }
            result.put(STRINGS[47], valueList);
        } else if (type == ValueType.SET) {
            Set<Object> set = (Set<Object>)value;
            JSONArray jsonArray = new JSONArray();
            for (Object item : set) {
                jsonArray.put(item);
            }
            result.put(STRINGS[44], jsonArray);
        } else if (type == ValueType.MAP && operator == Operator.SEGMENT_MATCHES) {
            Map<String,Object> map = (Map<String,Object>)value;
            result.put(STRINGS[42], new JSONObject(map));
        } else {
            // Scalar, source and unknown-typed values all share this one key.
            result.put(STRINGS[43], value);
        }

        return result;
    }

    /**
     * Every element must be non-null, unlike the null children that toJson tolerates inside a
     * node.
     */
    public static JSONArray toJsonArray(List<TargetingCondition> list) throws JSONException {
        JSONArray result = new JSONArray();
        for (TargetingCondition condition : list) {
            result.put(condition.toJson());
        }
        return result;
    }

    /**
     * Only scalar and list nodes report a value; other shapes give null, which toJsonArrayFor
     * skips. The node needs an operand, as resolveValue is reached here without evaluate's null
     * check, and resolving may trigger the operand's onMissingValue.
     */
    public JSONObject toJsonWithValue(SessionState context) throws JSONException {
        if (type == ValueType.SCALAR || type == ValueType.LIST) {
            JSONObject result = toJson();
            result.put(STRINGS[74],resolveValue(context));
            return result;
        } else {
            return null;
        }
    }

    /**
     * Keeps only conditions that evaluate to TRUE; FALSE and unknown both drop out, and duplicates
     * in the list collapse into the set.
     */
    public static Set<TargetingCondition> filterMatching(List<TargetingCondition> list, SessionState context) {
        Set<TargetingCondition> result = new java.util.HashSet<TargetingCondition>();
        for (TargetingCondition condition : list) {
            Boolean apply = condition.evaluate(context);
            if (apply != null && apply) {
                result.add(condition);
            }
        }
        return result;
    }

    /**
     * The complement of filterMatching over the same list, so it gathers both FALSE and unknown
     * conditions; every condition is evaluated once, inside filterMatching.
     */
    public static Set<TargetingCondition> filterNotMatching(List<TargetingCondition> list, SessionState context) {
        Set<TargetingCondition> result = new HashSet<TargetingCondition>(list);
        result.removeAll(TargetingCondition.filterMatching(list, context));
        return result;
    }

    public static JSONArray toJsonArrayFor(Collection<TargetingCondition> conditions, SessionState context) throws JSONException {
        JSONArray result = new JSONArray();
        for (TargetingCondition condition : conditions) {
            JSONObject resultItem = condition.toJsonWithValue(context);
            if (resultItem != null) {
                result.put(resultItem);
            }
        }
        return result;
    }

    /**
     * Returns TRUE, FALSE or null for unknown; a missing operand, a missing operand value or an
     * unusable type all give null.
     */
    public Boolean evaluate(SessionState context) {
        if (type == ValueType.UNKNOWN) {
            Logger.debug(TAG, STRINGS[41]);
            return null;
        } else if (type == ValueType.SCALAR || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
            if (operand == null) {
                Logger.error(TAG, STRINGS[40]);
                return null;
            }

            // Asked before resolving, so string comparisons can switch to version ordering for
            // operands that report versions.
            boolean reportsVersions = operand.reportsVersions(context);

            Object value = resolveValue(context);
            if (value == null) {
                return null;
            } if (type == ValueType.SCALAR) {
                return evaluateScalar(value, reportsVersions);
            } else if (type == ValueType.LIST) {
                return evaluateListIn(value, reportsVersions);
            } else if (type == ValueType.SET) {
                return evaluateSetIntersects(value);
            } else {
                return evaluateMapMatch(value);
            }
        } else if (type == ValueType.CONDITIONS) {
            return evaluateLogical(context);
        } else if (type == ValueType.SOURCE) {
            // Source checks ignore the operand and resolve value as a key in the context's value
            // source.
            return evaluateSource(context.getValueSource());
        } else {
            Logger.error(TAG, STRINGS[39] + type);
            return null;
        }
    }

    private Boolean evaluateScalar(Object lhs, boolean reportsVersions) {
        if (type != ValueType.SCALAR) {
            throw new IllegalStateException();
        }

        if (lhs == null) {
            Logger.debug(TAG, STRINGS[18]);
            return null;
        }

        return compareValues(lhs, operator, value, reportsVersions);
    }

    /**
     * Mixed string and number pairs are first coerced to doubles where the string parses, then the
     * pair is compared by the left side's runtime type; e.g. 3 against "3.0" becomes 3.0 against
     * 3.0 and EQUALS gives TRUE, while 3 against "abc" stays mismatched and gives null. Operands
     * of any other type, such as lists, give null.
     */
    private static Boolean compareValues(Object lhs, Operator operator, Object rhs, boolean reportsVersions) {
        if (lhs == null) {
            return null;
        }

        //Convert strings to numbers if needed
        if (lhs instanceof Number && rhs instanceof String) {
            try {
                rhs = Double.valueOf((String)rhs);
            } catch (NumberFormatException ignored) {}
        }
        if (lhs instanceof String && rhs instanceof Number) {
            try {
                lhs = Double.valueOf((String)lhs);
            } catch (NumberFormatException ignored) {}
        }

        if (lhs instanceof String) {
            if (rhs == null) {
                Logger.warning(TAG, STRINGS[81]);
                return null;
            }
            if (!(rhs instanceof String)) {
                Logger.warning(TAG, STRINGS[76] + rhs + STRINGS[85] + rhs.getClass() + STRINGS[83]);
                return null;
            }
            return compareStrings((String) lhs, operator, (String) rhs, reportsVersions);
        }

        if (lhs instanceof Number) {
            if (rhs == null) {
                Logger.warning(TAG, STRINGS[79]);
                return null;
            }
            if (!(rhs instanceof Number)) {
                Logger.warning(TAG, STRINGS[75] + rhs + STRINGS[78] + rhs.getClass() + STRINGS[82]);
                return null;
            }
            return compareNumbers(((Number)lhs).doubleValue(), operator, ((Number)rhs).doubleValue());
        }

        // A boolean operand accepts a null rhs only under IS_TRUE, where the operand itself is the
        // answer, e.g. TRUE for an operand of true; otherwise rhs must be one of two fixed strings
        // mapped to true and false, and only EQUALS is supported.
        if (lhs instanceof Boolean) {
            if (rhs == null) {
                if (operator == Operator.IS_TRUE) {
                    return (Boolean) lhs;
                } else {
                    return null;
                }
            } else if (!(rhs instanceof String)) {
                return null;
            } else if (rhs.equals(STRINGS[84])) {
                rhs = Boolean.valueOf(true);
            } else if (rhs.equals(STRINGS[80])) {
                rhs = Boolean.valueOf(false);
            } else {
                Logger.warning(TAG, STRINGS[77] + rhs);
                return null;
            }
            return compareBooleans((boolean)lhs, operator, (boolean)rhs);
        }

        return null;
    }

    private static Boolean compareBooleans(boolean lhs, Operator operator, boolean rhs) {
        Logger.verbose(TAG, STRINGS[48] + operatorName(operator) + STRINGS[51] + lhs + STRINGS[49] + rhs);
        if (operator == Operator.EQUALS) {
            return lhs == rhs;
        }
        Logger.warning(TAG, STRINGS[50] + operator);
        return null;
    }

    /**
     * Uses a 1e-8 tolerance so rounding noise does not flip results: 0.1 + 0.2 against 0.3 differ
     * by about 5.6e-17 and count as EQUALS, and GREATER_THAN needs a margin above 1e-8. A
     * difference of exactly 1e-8 is neither EQUALS nor NOT_EQUALS, a NaN on either side makes
     * every operator false, and non-numeric operators give null.
     */
    private static Boolean compareNumbers(double lhs, Operator operator, double rhs) {
        Logger.verbose(TAG, STRINGS[63] + operatorName(operator) + STRINGS[64] + lhs + STRINGS[65] + rhs);
        double diff = lhs - rhs;
        double epsilon = 0.00000001;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < epsilon;
        }
        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        }
        if (operator == Operator.GREATER_THAN) {
            return diff > epsilon;
        }
        if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -epsilon;
        }
        if (operator == Operator.LESS_THAN) {
            return diff < -epsilon;
        }
        if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < epsilon;
        }
        return null;
    }

    /**
     * Regex operators apply whether or not the operand reports versions. Otherwise plain strings
     * support only case-insensitive EQUALS and NOT_EQUALS, e.g. "Beta" equals "beta", and ordering
     * gives null; version-reporting operands use compareVersions for all six comparisons.
     */
    private static Boolean compareStrings(String lhs, Operator operator, String rhs, boolean reportsVersions) {
        Logger.verbose(TAG, STRINGS[37] + operatorName(operator) + STRINGS[36] + lhs + STRINGS[38] + rhs);
        if (operator == Operator.MATCHES)
            return matchesRegex(lhs, rhs);
        if (operator == Operator.NOT_MATCHES) {
            Boolean matches = matchesRegex(lhs, rhs);
            if (matches == null) return null;
            return !matches;
        }
        if (!reportsVersions) {
            if (operator == Operator.EQUALS) return lhs.toLowerCase().equals(rhs.toLowerCase());
            if (operator == Operator.NOT_EQUALS) return !lhs.toLowerCase().equals(rhs.toLowerCase());
            return null;
        }

        try {
            if (operator == Operator.EQUALS) return compareVersions(lhs, rhs) == 0;
            if (operator == Operator.NOT_EQUALS) return compareVersions(lhs, rhs) != 0;
            if (operator == Operator.GREATER_THAN) return compareVersions(lhs, rhs) > 0;
            if (operator == Operator.GREATER_THAN_OR_EQUAL) return compareVersions(lhs, rhs) >= 0;
            if (operator == Operator.LESS_THAN) return compareVersions(lhs, rhs) < 0;
            if (operator == Operator.LESS_THAN_OR_EQUAL) return compareVersions(lhs, rhs) <= 0;
        } catch (NumberFormatException e) {
            // A version part that Integer.parseInt rejects makes the comparison unknown instead of
            // failing evaluation.
            Logger.info(TAG, STRINGS[35], e);
        }

        return null;
    }

    /**
     * Case-insensitive whole-string match, since matches() must cover the entire operand: "abc"
     * against "xABCx" is false, "x.*" against "XYZ" is true. The pattern is compiled on every call
     * and an invalid one yields null, which leaves NOT_MATCHES unknown too.
     */
    private static Boolean matchesRegex(String lhs, String rhs) {
        try {
            return Pattern.compile(rhs, Pattern.CASE_INSENSITIVE).matcher(lhs).matches();
        } catch (PatternSyntaxException ignored) {
            Logger.info(TAG, STRINGS[86] + rhs);
            return null;
        }
    }

    /**
     * Walks child conditions depth-first, skipping null children; any other node adds its resolved
     * property URL when it has one. Empty strings are dropped, and a property operand whose
     * property cannot be resolved throws out through resolveStringValue.
     */
    private void collectKeys(Set<String> result, SessionState context) {
        if (value != null && type == ValueType.CONDITIONS) {
            for (TargetingCondition condition : ((List<TargetingCondition>)value)) {
                if (condition != null) {
                    condition.collectKeys(result, context);
                }
            }
        } else {
            String key = resolveStringValue(context);
            if (key != null && !"".equals(key)) {
                result.add(key);
            }
        }
    }

    /**
     * Only a PropertyOperand yields a string: its property name selects an entry in the
     * configuration extras, which is expanded into a URL with the session's parameters and
     * parameter count. A missing name or entry throws ConditionException through rethrow rather
     * than returning null; other operands give null.
     */
    private String resolveStringValue(SessionState context) {
        try {
            if (operand instanceof PropertyOperand) {
                String property = PropertyOperand.propertyOf((PropertyOperand)operand);
                String value;

                if (property != null) {
                    Map properties = context.getConfiguration().extras;
                    value = ((String)properties.get(property));
                } else {
                    value = null;
                }

                if (value == null) {
                    throw new ConditionException(STRINGS[89]);
                }

                return buildUrlWithQuery(value, context.getParameters(), context.getParameterCount());
            }

            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Fills the template's placeholders, then appends the parameter count as one more query item,
     * e.g. a count of 3 is appended as the text 3. Returns null when some placeholder has no
     * parameter; a result that is not a valid URL throws MalformedURLException through rethrow.
     */
    public static String buildUrlWithQuery(String template, Map<String, Object> parameters, int parameterCount) {
        try {
            String string = substitutePlaceholders(template, parameters);
            if (string == null) {
                return null;
            }
            return appendQuery(new URL(string), STRINGS[52], Integer.toString(parameterCount)).toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Replaces each placeholder, named by its first group, with the URL-encoded parameter value,
     * and returns null as soon as one has no parameter rather than a partly filled string. After
     * each replacement the matcher is rebuilt on the new text and its region starts after the
     * inserted value, so the next search begins past it. URL encoding leaves no $ or \ in the
     * value, which replaceFirst would otherwise read as group references.
     */
    static String substitutePlaceholders(String template, Map<String, Object> parameters) {
        try {
            String result = template;
            Pattern expr = Pattern.compile(STRINGS[33]);
            Matcher matcher = expr.matcher(result);
            while (matcher.find()) {
                Object value = parameters.get(matcher.group(1));
                if (value == null) {
                    return null;
                }

                String encoded = java.net.URLEncoder.encode(value.toString(), STRINGS[34]);
                result = matcher.replaceFirst(encoded);
                int pos = matcher.start(0) + encoded.length();
                matcher = expr.matcher(result);
                matcher.region(pos, result.length());
            }
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Encodes key and value, appends them to the URL's text and parses the whole string again as a
     * new URL, so a malformed result throws through rethrow.
     */
    static URL appendQuery(URL url, String key, String value) {
        try {
            String query = url.getQuery();
            String prefix = query == null || query.length() == 0 ? "" : "";
            prefix += java.net.URLEncoder.encode(key, STRINGS[61]);
            prefix += "";
            prefix += java.net.URLEncoder.encode(value, STRINGS[62]);
            return new URL(url.toString() + prefix);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a new set of the property URLs this node and its children need; empty when none uses
     * a property operand.
     */
    public Set<String> requiredKeys(SessionState context) {
        HashSet<String> result = new HashSet<String>();
        collectKeys(result, context);
        return result;
    }

    /**
     * Steps through both strings' pattern matches in pairs, parsing each as an int and counting an
     * exhausted side as 0, and returns at the first unequal pair. E.g. matches 1,10 against 1,9
     * return 1 on the second pair, 2 against 2,0 return 0 because the missing part counts as 0,
     * and two strings without matches compare equal.
     */
    static int compareVersions(String l, String r) {
        Matcher lm = VERSION_PATTERN.matcher(l);
        Matcher rm = VERSION_PATTERN.matcher(r);
        boolean lNext = true;
        boolean rNext = true;
        while (lNext || rNext) {
            int li=0, ri=0;

            lNext = lm.find();
            if (lNext) {
                li = Integer.parseInt(lm.group());
            }

            rNext = rm.find();
            if (rNext) {
                ri = Integer.parseInt(rm.group());
            }

            if (li < ri) {
                return -1;
            } else if (li > ri ) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Each entry is tried with equals, then with compareValues under EQUALS, so "5" matches 5 and
     * version operands compare as versions. A match stops the scan with TRUE; a null entry or an
     * incomparable pair makes the result unknown unless a later entry matches, and a later
     * non-match never restores FALSE. NOT_IN negates a known result, so "b" against ["a", null] is
     * null for both IN and NOT_IN.
     */
    private Boolean evaluateListIn(Object lhs, boolean reportsVersions) {
        if (type != ValueType.LIST) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        List<Object> list = ((List<Object>)value);

        if (lhs == null) {
            Logger.debug(TAG, STRINGS[27]);
            return null;
        }

        Logger.verbose(TAG, STRINGS[30] + operatorName(operator) + STRINGS[26] + lhs + STRINGS[25] + list);

        Boolean result = false;
        for (Object item : list) {
            if (item == null) {
                result = null;
                Logger.verbose(TAG, STRINGS[32] + lhs + STRINGS[31]);
                continue;
            }

            if (lhs.equals(item)) {
                result = true;
                Logger.verbose(TAG, STRINGS[29] + lhs + STRINGS[28] + item);
                break;
            }

            Boolean itemResult = compareValues(lhs, Operator.EQUALS, item, reportsVersions);
            if (itemResult == null) {
                result = null;
            } else if (itemResult) {
                result = true;
                break;
            }
        }

        if (result == null) { return null; }

        if (operator == Operator.NOT_IN) {
            return !result;
        } else if (operator == Operator.IN) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * The operand value must be a Set, else the cast throws ClassCastException. The result is TRUE
     * when the two sets share a member by equals, e.g. {"a","b"} and {"b"}, and FALSE for disjoint
     * or empty sets.
     */
    private Boolean evaluateSetIntersects(Object lhs) {
        if (type != ValueType.SET) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        java.util.Set<?> set = (java.util.Set<?>)value;
        if (lhs == null) {
            Logger.debug(TAG, STRINGS[66]);
            return null;
        }

        Logger.verbose(TAG, STRINGS[68] + operatorName(operator) + STRINGS[67] + lhs + STRINGS[69] + set);

        java.util.Set<?> valueSet = (java.util.Set<?>)lhs;
        java.util.Set<Object> intersection = new HashSet<Object>(set);
        intersection.retainAll(valueSet);
        return new Boolean(!intersection.isEmpty());
    }

    /**
     * The operand value must be a list of string maps. Each becomes a Segment, and the node is
     * TRUE as soon as the condition's segment compares at zero or above against one of them under
     * a VersionComparator; FALSE if none does, including an empty list.
     */
    private Boolean evaluateMapMatch(Object lhs) {
        if (type != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (operator != Operator.SEGMENT_MATCHES) {
            Logger.error(TAG, STRINGS[56] + operator);
            return null;
        }
        if (value == null) {
            return null;
        }

        Map<String,String> map = ((Map<String,String>) value);

        List<Map> list = (List<Map>) lhs;
        if (lhs == null) {
            Logger.debug(TAG, STRINGS[59]);
            return null;
        }

        Logger.verbose(TAG, STRINGS[58] + operatorName(operator) + STRINGS[57] + lhs + STRINGS[55] + map);

        Segment segment = new Segment(map);
        for (Map item : list) {
            if (segment.compare(new Segment((Map<String,String>)item), new VersionComparator()) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * AND and OR stop at a decisive child but otherwise let any null or unknown child make the
     * result unknown: AND of [TRUE, null, FALSE] is FALSE, AND of [TRUE, null] is null, OR of
     * [null, TRUE] is TRUE. An empty list is unknown. NOT needs exactly one child and keeps
     * unknown; RESULT_KNOWN and RESULT_UNKNOWN also need one child and only test whether its
     * result is known, so with one child they never return null.
     */
    private Boolean evaluateLogical(SessionState context) {
        if (type != ValueType.CONDITIONS) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<TargetingCondition> list = (List<TargetingCondition>)value;

        if (list.size() < 1) {
            Logger.info(TAG, STRINGS[72]);
            return null;
        }

        if (operator == Operator.AND) {
            Boolean result = true;
            for (TargetingCondition condition : list) {
                if (condition == null) {
                    result = null;
                    continue;
                }

                Boolean subResult = condition.evaluate(context);
                if (subResult == null) {
                    result = null;
                    continue;
                }

                if (subResult == false) {
                    result = false;
                    break;
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            Boolean result = false;
            for (TargetingCondition condition : list) {
                if (condition == null) {
                    result = null;
                    continue;
                }

                Boolean subResult = condition.evaluate(context);
                if (subResult == null) {
                    result = null;
                    continue;
                }

                if (subResult == true) {
                    result = true;
                    break;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            if (list.size() != 1) {
                Logger.error(TAG, STRINGS[71]);
                return null;
            }
            TargetingCondition condition = list.get(0);
            if (condition == null) { return null; }
            Boolean result = condition.evaluate(context);
            if (result == null) { return null; }
            return !result;
        } else if (operator == Operator.RESULT_UNKNOWN || operator == Operator.RESULT_KNOWN) {
            if (list.size() != 1) {
                Logger.error(TAG, STRINGS[73] + operatorName(operator) + STRINGS[70]);
                return null;
            }
            TargetingCondition condition = list.get(0);
            if (condition == null) {
                return operator == Operator.RESULT_UNKNOWN;
            }
            Boolean result = condition.evaluate(context);
            if (result == null) {
                return operator == Operator.RESULT_UNKNOWN;
            }
            return operator != Operator.RESULT_UNKNOWN;
        } else {
            return null;
        }
    }

    /**
     * Here value is a key in the value source, not a comparison value. IS_NULL is TRUE both for an
     * absent key and for a key whose lookup gives null or throws, while HAS_KEY tests presence
     * only; IS_OPERATOR ignores the source and tests whether value names a known operator. Without
     * a string value, IS_NULL, LACKS_KEY and IS_NOT_OPERATOR are TRUE and their opposites FALSE.
     */
    private Boolean evaluateSource(ValueSource source) {
        if (value != null && value instanceof String) {
            if (operator == Operator.IS_NULL) {
                return lookupSource((String) value, source) == null;
            } else if (operator == Operator.IS_NOT_NULL) {
                return lookupSource((String) value, source) != null;
            } else if (operator == Operator.HAS_KEY) {
                return sourceHasKey((String) value, source);
            } else if (operator == Operator.LACKS_KEY) {
                return !sourceHasKey((String) value, source);
            } else if (operator == Operator.IS_OPERATOR) {
                return parseOperator((String) value) != Operator.UNKNOWN;
            } else if (operator == Operator.IS_NOT_OPERATOR) {
                return parseOperator((String) value) == Operator.UNKNOWN;
            } else {
                Logger.warning(TAG, STRINGS[53] + operatorName(operator));
            }
        } else if (operator == Operator.IS_NULL || operator == Operator.LACKS_KEY || operator == Operator.IS_NOT_OPERATOR) {
            return Boolean.TRUE;
        } else if (operator == Operator.IS_NOT_NULL || operator == Operator.HAS_KEY || operator == Operator.IS_OPERATOR) {
            return Boolean.FALSE;
        } else {
            Logger.warning(TAG, STRINGS[54] + operatorName(operator));
        }

        return null;
    }

    /**
     * The operand must be set; evaluate checks that first, toJsonWithValue does not. A null
     * operand value notifies the operand through onMissingValue before null is returned, and other
     * shapes throw IllegalStateException.
     */
    private Object resolveValue(SessionState context) {
        if (type == ValueType.SCALAR || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
            Object operandValue = operand.getValue(context);
            if (operandValue == null) {
                operand.onMissingValue();
            }
            return operandValue;
        } else {
            throw new IllegalStateException(STRINGS[60]);
        }
    }

    /**
     * An absent key and a get that throws a RuntimeException both give null after logging, so
     * callers cannot tell either apart from a stored null.
     */
    private static Object lookupSource(String key, ValueSource source) {
        if (!sourceHasKey(key, source)) {
            return null;
        } else {
            try {
                Object value = source.get(key);
                if (value == null) {
                    Logger.info(TAG, STRINGS[1] + key);
                }
                return value;
            } catch (RuntimeException e) {
                Logger.info(TAG, STRINGS[0] + key, e);
                Logger.info(TAG, STRINGS[2] + key);
                return null;
            }
        }
    }

    private static boolean sourceHasKey(String key, ValueSource source) {
        boolean result = source.containsKey(key);
        if (!result) {
            Logger.info(TAG, STRINGS[24] + key + STRINGS[23]);
        }
        return result;
    }

    /**
     * Logs an unrecognised name but still returns UNKNOWN, which has no OPERATOR_TYPES entry and
     * so types the node UNKNOWN.
     */
    static Operator parseOperator(String value) {
        Operator operator = Operator.fromString(value);
        if (operator == Operator.UNKNOWN) {
            Logger.error(TAG, STRINGS[21] + value + STRINGS[22]);
        }
        return operator;
    }

    /**
     * UNKNOWN is still named through toString after the warning, so toJson does not stop on it.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.warning(TAG, STRINGS[88] + operator + STRINGS[87]);
        }
        return operator.toString();
    }

    static ValueType typeOf(Operator operator) {
        if (OPERATOR_TYPES.containsKey(operator)) {
            return OPERATOR_TYPES.get(operator);
        } else {
            Logger.warning(TAG, STRINGS[20] + operator + STRINGS[19]);
            return ValueType.UNKNOWN;
        }
    }

    static Object lookupValue(String key, ValueSource source) {
        return lookupSource(key, source);
    }

    /**
     * Any Throwable, checked or not, propagates unwrapped because the cast to T is erased at run
     * time; the RuntimeException return type only lets callers write throw rethrow(e), and the
     * method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Stored strings are XOR-encoded with a five-character key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Filled by the last static block, after the OPERATOR_TYPES block has run, so no earlier
     * static initializer may read it; every message and JSON key above is an index into it, so
     * entries must keep their order.
     */
    private static final String[] STRINGS;
    public static int guard;

    static {
        STRINGS = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
        VERSION_PATTERN = Pattern.compile(decode(""));
    }
}
