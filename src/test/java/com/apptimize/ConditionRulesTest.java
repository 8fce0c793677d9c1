/*
 * Checks TargetingCondition evaluation against one fixed SessionState, and the StackTracker
 * walkers (FlagEvaluator, IdFilter, RangeFilter, EligibilityFilter) that decide which nodes of the
 * config tree apply. Conditions are built with make, which calls a class's first declared
 * constructor by reflection, and with c, which pairs an operator with the value type
 * TargetingCondition.typeOf gives it. Results are Boolean with null meaning unknown, so assertions
 * compare against T, F or null. The static helpers state and action are package-visible, and
 * BucketingRulesTest reuses them.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TargetingCondition's operators and three-valued logic, and the walkers that apply conditions to the config tree. */
@RunWith(RobolectricTestRunner.class)
public class ConditionRulesTest {
    /**
     * Boxed constants, so assertEquals compares Boolean results with equals and keeps null
     * (unknown) distinct from false.
     */
    static final Boolean T = true, F = false;

    /**
     * Puts alternating keys and values into a HashMap. Keys are cast to String, so a non-string
     * key throws ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        final Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The evaluation context as the SDK fills it: user attributes, and the config's extras as the value source. */
    static SessionState state() {
        final Map<String, String> extras = new HashMap<String, String>();
        extras.put("k", "v");
        // A key present with a null value, so the source operators can tell it apart from an
        // absent key.
        extras.put("nul", null);
        final ConfigData options = new ConfigData(null, null, null, null, null, null, null, null, extras);
        final ConfigSourceAdapter source = new ConfigSourceAdapter(new ExperimentConfig(null, null, null, null,
                Collections.<Segment>emptyList(), options));
        final SessionState state = new SessionState(null, null, null);
        // The user attributes the tests read: n is 30, yes and no are booleans, country is US,
        // tags is the set {a, b}, and segs is a list of two maps used by SEGMENT_MATCHES.
        state.setStatus(new StatusInfo(source,
                map("n", 30, "yes", true, "no", false, "country", "US", "tags", new HashSet<Object>(Arrays.asList("a", "b")),
                        "segs", Arrays.asList(map("os", "Android", "v", "1.0"), map("os", "iOS"))),
                map(), null, null, null, options, 0), source, map());
        return state;
    }

    /** Builds a class through its only (private) constructor: parse cannot, as every JSON key of TargetingCondition is blank. */
    static <X> X make(Class<X> type, Object... args) throws Exception {
        // Takes getDeclaredConstructors()[0], which is the right constructor only while the class
        // declares just one. args must match its parameters in order.
        final Constructor<?> constructor = type.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return type.cast(constructor.newInstance(args));
    }

    /** A condition as parse would build it: the value type that the operator maps to. */
    static TargetingCondition c(Operator op, Operand operand, Object value) throws Exception {
        // Arguments follow the constructor's order: value type, operand, operator and value, with
        // the last argument null.
        return make(TargetingCondition.class, TargetingCondition.typeOf(op), operand, op, value, null);
    }

    /**
     * The constant "a" EQUALS "A" is true because strings compare without case, and the next
     * helper's "a" EQUALS "b" is false.
     */
    static TargetingCondition yes() throws Exception {
        return c(Operator.EQUALS, new ConstantOperand("a"), "A");
    }

    static TargetingCondition no() throws Exception {
        return c(Operator.EQUALS, new ConstantOperand("a"), "b");
    }

    /**
     * The attribute missing is absent from state(), so this condition is unknown.
     */
    static TargetingCondition unknown() throws Exception {
        return c(Operator.EQUALS, new ValueProperty("missing"), "a");
    }

    private final SessionState s = state();

    /**
     * Evaluates a freshly built condition against the shared state s. k uses a constant operand,
     * and attr reads a user attribute by name.
     */
    private Boolean eval(Operator op, Operand operand, Object value) throws Exception {
        return c(op, operand, value).evaluate(s);
    }

    private Boolean k(Operator op, String constant, Object value) throws Exception {
        return eval(op, new ConstantOperand(constant), value);
    }

    private Boolean attr(Operator op, String name, Object value) throws Exception {
        return eval(op, new ValueProperty(name), value);
    }

    @Test
    public void stringsCompareWithoutCaseAndRegexesMatchTheWholeValue() throws Exception {
        assertEquals(T, k(Operator.EQUALS, "Abc", "aBC"));
        assertEquals(F, k(Operator.NOT_EQUALS, "Abc", "aBC"));
        assertEquals(F, k(Operator.EQUALS, "abc", "abd"));
        assertEquals(T, k(Operator.MATCHES, "ABC123", "[a-c]+\\d+"));
        // MATCHES needs the whole value to match, so "abc" does not match "abc1".
        assertEquals(F, k(Operator.MATCHES, "abc1", "abc"));
        assertEquals(T, k(Operator.NOT_MATCHES, "abc1", "abc"));
        // An invalid regex "(" makes both MATCHES and NOT_MATCHES unknown rather than throwing.
        assertNull(k(Operator.MATCHES, "a", "("));
        assertNull(k(Operator.NOT_MATCHES, "a", "("));
        // strings order only as versions, and a constant does not report versions
        assertNull(k(Operator.GREATER_THAN, "b", "a"));
        // A null comparison value gives unknown.
        assertNull(k(Operator.EQUALS, "abc", null));
        // the operand that reads the value source reports versions: the version pattern is blank, so every
        // comparison ends in the NumberFormatException branch, unknown
        assertThrows(NumberFormatException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                TargetingCondition.compareVersions("1.2", "1.10");
            }
        });
        assertNull(eval(Operator.EQUALS, new AttributeOperand("k", null), "v"));
        assertNull(eval(Operator.GREATER_THAN, new AttributeOperand("k", null), "a"));
    }

    @Test
    public void numbersCompareWithinEpsilonAndNumericStringsConvert() throws Exception {
        // With n at 30: greater than 29 is true, greater than 30 is false, and greater than or
        // equal to 30 is true.
        assertEquals(T, attr(Operator.GREATER_THAN, "n", 29));
        assertEquals(F, attr(Operator.GREATER_THAN, "n", 30));
        assertEquals(T, attr(Operator.GREATER_THAN_OR_EQUAL, "n", 30));
        assertEquals(F, attr(Operator.LESS_THAN, "n", 30));
        assertEquals(T, attr(Operator.LESS_THAN, "n", 30.5));
        assertEquals(T, attr(Operator.LESS_THAN_OR_EQUAL, "n", 30));
        // 30.000000001 differs from 30 by 1e-9, which is within the comparison's epsilon, so
        // EQUALS is true and NOT_EQUALS false.
        assertEquals(T, attr(Operator.EQUALS, "n", 30.000000001));
        assertEquals(F, attr(Operator.NOT_EQUALS, "n", 30.000000001));
        assertEquals(T, attr(Operator.NOT_EQUALS, "n", 31));
        // Numeric strings convert: "30" equals 30, while "thirty" cannot convert and gives
        // unknown.
        assertEquals(T, attr(Operator.EQUALS, "n", "30"));
        assertNull(attr(Operator.EQUALS, "n", "thirty"));
        // MATCHES against a number attribute gives unknown.
        assertNull(attr(Operator.MATCHES, "n", 30));
        // A numeric constant string converts too, so "10" is greater than 9; "ten" cannot convert
        // and gives unknown.
        assertEquals(T, k(Operator.GREATER_THAN, "10", 9));
        assertNull(k(Operator.GREATER_THAN, "ten", 9));
    }

    @Test
    public void booleansReadTheBlankLiteralAsTrue() throws Exception {
        // IS_TRUE reads boolean attributes. The string constant "true" is not a boolean, so it
        // gives unknown.
        assertEquals(T, attr(Operator.IS_TRUE, "yes", null));
        assertEquals(F, attr(Operator.IS_TRUE, "no", null));
        assertNull(k(Operator.IS_TRUE, "true", null));
        // the words for true and false are both blank: "" reads as true, and no text reads as false
        assertEquals(T, attr(Operator.EQUALS, "yes", ""));
        assertEquals(F, attr(Operator.EQUALS, "no", ""));
        assertNull(attr(Operator.EQUALS, "no", "false"));
        // NOT_EQUALS between true and "" is unknown, not false.
        assertNull(attr(Operator.NOT_EQUALS, "yes", ""));
    }

    @Test
    public void versionsCannotBeComparedWithTheBlankVersionPattern() throws Exception {
        // the blank pattern finds an empty number first
        assertThrows(NumberFormatException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                TargetingCondition.compareVersions("1.2", "1.10");
            }
        });
        // segments fall back to text: "1.0" equals "1.0" and "ANDROID", but not "1.00"
        final Operand segs = new ValueProperty("segs");
        // SEGMENT_MATCHES is true when some map in segs holds every given key with an equal value,
        // ignoring case. {os ANDROID, v 1.0} matches the first map and {os ios} the second; {v
        // 1.00} and {os web} match neither.
        assertEquals(T, eval(Operator.SEGMENT_MATCHES, segs, map("os", "ANDROID", "v", "1.0")));
        assertEquals(T, eval(Operator.SEGMENT_MATCHES, segs, map("os", "ios")));
        assertEquals(F, eval(Operator.SEGMENT_MATCHES, segs, map("v", "1.00")));
        assertEquals(F, eval(Operator.SEGMENT_MATCHES, segs, map("os", "web")));
        // A missing attribute gives unknown rather than false.
        assertNull(eval(Operator.SEGMENT_MATCHES, new ValueProperty("missing"), map("os", "ios")));
    }

    @Test
    public void listsAndSetsMatchAnItemAndAnUnknownItemLeavesThemUnknown() throws Exception {
        // IN compares without case: "US" is in ["ca","us"] but not in ["CA"].
        assertEquals(T, attr(Operator.IN, "country", Arrays.asList("ca", "us")));
        assertEquals(F, attr(Operator.NOT_IN, "country", Arrays.asList("ca", "us")));
        assertEquals(F, attr(Operator.IN, "country", Arrays.asList("CA")));
        assertEquals(T, attr(Operator.NOT_IN, "country", Arrays.asList("CA")));
        // A null item turns a non-match into unknown, but a match elsewhere in the list still
        // gives true.
        assertNull(attr(Operator.IN, "country", Arrays.asList("CA", null)));
        assertNull(attr(Operator.NOT_IN, "country", Arrays.asList("CA", null)));
        assertEquals(T, attr(Operator.IN, "country", Arrays.asList(null, "us")));
        // Items convert to the attribute's type: "30" matches n=30, while "thirty" alone leaves
        // the result unknown.
        assertEquals(T, attr(Operator.IN, "n", Arrays.asList("thirty", "30")));
        assertNull(attr(Operator.IN, "n", Arrays.asList("thirty")));
        // A null list gives unknown.
        assertNull(attr(Operator.IN, "country", null));
        // INTERSECTS is true when the sets share an item ({a,b} and {b,c} share b), false when
        // they share none, and unknown when the attribute is missing.
        assertEquals(T, attr(Operator.INTERSECTS, "tags", new HashSet<Object>(Arrays.asList("b", "c"))));
        assertEquals(F, attr(Operator.INTERSECTS, "tags", new HashSet<Object>(Arrays.asList("c"))));
        assertNull(attr(Operator.INTERSECTS, "missing", new HashSet<Object>(Arrays.asList("a"))));
    }

    @Test
    public void logicFollowsThreeValuedRules() throws Exception {
        final TargetingCondition t = yes(), f = no(), u = unknown();
        assertNull(u.evaluate(s));
        // No operand, or the UNKNOWN operator, gives unknown.
        assertNull(c(Operator.EQUALS, null, "a").evaluate(s));
        assertNull(c(Operator.UNKNOWN, new ConstantOperand("a"), "a").evaluate(s));
        // For AND, false beats unknown (u, f gives false) and unknown beats true. A null child
        // counts as unknown, and an empty AND is unknown rather than true.
        assertEquals(T, c(Operator.AND, null, Arrays.asList(t, t)).evaluate(s));
        assertNull(c(Operator.AND, null, Arrays.asList(t, u)).evaluate(s));
        assertEquals(F, c(Operator.AND, null, Arrays.asList(u, f)).evaluate(s));
        assertNull(c(Operator.AND, null, Arrays.asList(t, null)).evaluate(s));
        assertNull(c(Operator.AND, null, Collections.emptyList()).evaluate(s));
        // For OR, true beats unknown and unknown beats false.
        assertEquals(T, c(Operator.OR, null, Arrays.asList(u, t)).evaluate(s));
        assertEquals(F, c(Operator.OR, null, Arrays.asList(f, f)).evaluate(s));
        assertNull(c(Operator.OR, null, Arrays.asList(f, u)).evaluate(s));
        // NOT takes exactly one child; with two it is unknown.
        assertEquals(F, c(Operator.NOT, null, Arrays.asList(t)).evaluate(s));
        assertNull(c(Operator.NOT, null, Arrays.asList(u)).evaluate(s));
        assertNull(c(Operator.NOT, null, Arrays.asList(f, f)).evaluate(s));
        // RESULT_UNKNOWN is true for an unknown or null child and false for a known one.
        // RESULT_KNOWN is the reverse.
        assertEquals(T, c(Operator.RESULT_UNKNOWN, null, Arrays.asList(u)).evaluate(s));
        assertEquals(F, c(Operator.RESULT_UNKNOWN, null, Arrays.asList(f)).evaluate(s));
        assertEquals(T, c(Operator.RESULT_UNKNOWN, null, Arrays.asList((TargetingCondition) null)).evaluate(s));
        assertEquals(F, c(Operator.RESULT_KNOWN, null, Arrays.asList(u)).evaluate(s));
        assertEquals(T, c(Operator.RESULT_KNOWN, null, Arrays.asList(f)).evaluate(s));
        // filterMatching keeps only true conditions; filterNotMatching keeps both false and
        // unknown ones.
        assertEquals(Collections.singleton(t), TargetingCondition.filterMatching(Arrays.asList(t, f, u), s));
        assertEquals(new HashSet<TargetingCondition>(Arrays.asList(f, u)), TargetingCondition.filterNotMatching(Arrays.asList(t, f, u), s));
        // a child that failed to parse (null) adds no key
        assertEquals(c(Operator.AND, null, Arrays.asList(t)).requiredKeys(s),
                c(Operator.AND, null, Arrays.asList(t, null)).requiredKeys(s));
        // a batch reports its device conditions that match and its user conditions that do not
        final EventBatch batch = new EventBatch(make(AnyRules.class, Arrays.asList(t, f)),
                make(AllRules.class, Arrays.asList(t, f, u)), "batch", null, Collections.<Node>emptyList());
        // From the any-list (t, f), one device entry comes out, t. From the all-list (t, f, u),
        // two user entries come out, f and u.
        assertEquals(1, batch.toDeviceJson(s).length());
        assertEquals(2, batch.toUserJson(s).length());
    }

    @Test
    public void sourceOperatorsTellMissingKeysFromNullValues() throws Exception {
        // IS_NULL is true for a null value or an absent key, while HAS_KEY is true for any present
        // key, even a null one. The "nul" key separates the two.
        assertEquals(F, eval(Operator.IS_NULL, null, "k"));
        assertEquals(T, eval(Operator.IS_NULL, null, "nul"));
        assertEquals(T, eval(Operator.IS_NULL, null, "absent"));
        assertEquals(T, eval(Operator.IS_NOT_NULL, null, "k"));
        assertEquals(F, eval(Operator.IS_NOT_NULL, null, "nul"));
        assertEquals(T, eval(Operator.HAS_KEY, null, "nul"));
        assertEquals(F, eval(Operator.HAS_KEY, null, "absent"));
        assertEquals(T, eval(Operator.LACKS_KEY, null, "absent"));
        // IS_OPERATOR checks the value against Operator names: "AND" is one, "bogus" is not.
        assertEquals(T, eval(Operator.IS_OPERATOR, null, "AND"));
        assertEquals(F, eval(Operator.IS_OPERATOR, null, "bogus"));
        assertEquals(T, eval(Operator.IS_NOT_OPERATOR, null, "bogus"));
        // no key at all
        assertEquals(T, eval(Operator.IS_NULL, null, null));
        assertEquals(F, eval(Operator.HAS_KEY, null, null));
        assertEquals(T, eval(Operator.LACKS_KEY, null, null));
        assertEquals(F, eval(Operator.IS_OPERATOR, null, null));
    }

    @Test
    public void parseReadsEveryPartFromTheBlankKey() throws Exception {
        // without the blank key nothing is read: an unknown operator, whose result is unknown
        final TargetingCondition parsed = TargetingCondition.parse(new JSONObject("{\"operator\":\"EQUALS\",\"value\":1}"), s);
        assertNull(parsed.evaluate(s));
        assertEquals("{\"\":\"UNKNOWN\"}", parsed.toJson().toString());
        // with it, every operand reads the same key and the more-than-one-operand check throws: even on toJson's own output
        assertThrows(JSONException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                TargetingCondition.parse(parsed.toJson(), s);
            }
        });
        // a node reads its value there as well: a Boolean one is a feature flag
        assertEquals(Boolean.TRUE, ((BooleanNode) Node.fromJson(new JSONObject("{\"\":true}"), s)).getValue());
    }

    /**
     * An Enrollment with the given id and its any and all lists wrapped through make. The
     * remaining arguments are null, empty or zero.
     */
    static Enrollment enrollment(long id, List<TargetingCondition> any, List<TargetingCondition> all) throws Exception {
        return new Enrollment(make(AnyRules.class, any), make(AllRules.class, all), id, null, null, null,
                null, Collections.<Node>emptyList(), null, 0, 0);
    }

    static Action action(String ranges, List<TargetingCondition> any) throws Exception {
        return action(ranges, any, Collections.<ConfigNode>emptyList());
    }

    /**
     * An Action named "a", with ranges parsed from JSON text, the given any-conditions,
     * AllRules.DEFAULT and the given children.
     */
    static Action action(String ranges, List<TargetingCondition> any, List<ConfigNode> children) throws Exception {
        return make(Action.class, "a", ItemList.fromJson(new org.json.JSONArray(ranges)), null,
                make(AnyRules.class, any), AllRules.DEFAULT, children);
    }

    @Test
    public void flagEvaluatorMatchesAnyAndAllAndKeepsPreviewWhenNeitherDecides() throws Exception {
        final FlagEvaluator flags = new FlagEvaluator(s);
        // An empty any-list with a null all-list: the all side matches, and preview stays off.
        final Enrollment allOnly = enrollment(2, Collections.<TargetingCondition>emptyList(), null);
        flags.pushIfMatch(allOnly);
        assertFalse(flags.isPreviewEnabled());
        assertTrue(flags.isAllMatched());
        // Neither side decides here: any has false and unknown, and all has true and unknown.
        // Preview turns on, and both flags read false.
        final Enrollment neither = enrollment(1, Arrays.asList(no(), unknown()), Arrays.asList(yes(), unknown()));
        flags.pushIfMatch(neither);
        assertTrue(flags.isPreviewEnabled());
        assertFalse(flags.isAnyMatched());
        assertFalse(flags.isAllMatched());
        // Preview stays on under a nested enrollment that would not turn it on alone, so the state
        // carries down the stack.
        flags.pushIfMatch(allOnly);
        assertTrue(flags.isPreviewEnabled());
        // Any holds a true, so it matches despite the unknown; all is all true. Preview goes off.
        final Enrollment any = enrollment(3, Arrays.asList(unknown(), yes()), Arrays.asList(yes(), yes()));
        flags.pushIfMatch(any);
        assertFalse(flags.isPreviewEnabled());
        assertTrue(flags.isAnyMatched());
        assertTrue(flags.isAllMatched());
        // Popping restores earlier frames. After two pops the top is the enrollment whose all side
        // did not match, so isAllMatched is false.
        flags.popIfMatch(any);
        flags.popIfMatch(allOnly);
        assertFalse(flags.isAllMatched());
    }

    /**
     * Pushes the node on every tracker in array order, so EligibilityFilter sees the others
     * already updated. Returns the last tracker's current answer.
     */
    private static boolean walk(ConfigNode node, StackTracker<?, ?>... trackers) {
        for (final StackTracker<?, ?> tracker : trackers) {
            tracker.pushIfMatch(node);
        }
        return (Boolean) trackers[trackers.length - 1].getCurrent();
    }

    /**
     * Pops the node from every tracker. The tests pop an Action by passing a freshly built Action
     * rather than the one pushed.
     */
    private static void back(ConfigNode node, StackTracker<?, ?>... trackers) {
        for (final StackTracker<?, ?> tracker : trackers) {
            tracker.popIfMatch(node);
        }
    }

    /**
     * Builds the four trackers with the bucket fixed at 15 and the given ids listed, and wires the
     * EligibilityFilter to the other three. It is placed last so that walk returns its answer.
     */
    private static StackTracker<?, ?>[] walkers(SessionState s, Long... ids) {
        final FlagEvaluator flags = new FlagEvaluator(s);
        final IdFilter idFilter = new IdFilter(new HashSet<Long>(Arrays.asList(ids)));
        final RangeFilter ranges = new RangeFilter();
        RangeFilter.setBucketer(ranges, new Bucketer(15));
        final EligibilityFilter eligible = new EligibilityFilter();
        EligibilityFilter.setFlagEvaluator(eligible, flags);
        EligibilityFilter.setIdFilter(eligible, idFilter);
        EligibilityFilter.setRangeFilter(eligible, ranges);
        return new StackTracker<?, ?>[] {flags, idFilter, ranges, eligible};
    }

    @Test
    public void eligibilityFollowsListedIdsThenConditionsRangesAndParent() throws Exception {
        final List<TargetingCondition> none = Collections.emptyList(), fails = Arrays.asList(no()), matches = Arrays.asList(yes());
        final StackTracker<?, ?>[] listed = walkers(s, 7L);
        // Enrollment 7 is listed, so it is eligible although its all-condition fails. An Action
        // under it is eligible too, although its range [0,10] misses bucket 15: a listed id
        // overrides both conditions and ranges.
        final Enrollment seven = enrollment(7, none, fails);
        assertTrue(walk(seven, listed));
        assertTrue(walk(action("[[0,10]]", none), listed));
        back(action("[]", none), listed);
        back(seven, listed);
        // While ids are listed, an unlisted enrollment is not eligible, even when its conditions
        // match.
        assertFalse(walk(enrollment(8, matches, null), listed));

        final StackTracker<?, ?>[] open = walkers(s);
        final Enrollment failing = enrollment(1, none, fails);
        // With no ids listed, a failing all-condition makes the enrollment ineligible, and
        // everything under it too, even an Action whose range [10,20] holds bucket 15.
        assertFalse(walk(failing, open));
        assertFalse(walk(action("[[10,20]]", none), open));
        back(action("[]", none), open);
        back(failing, open);
        // A matching any-condition makes the enrollment eligible despite the failing
        // all-condition.
        assertTrue(walk(enrollment(1, matches, fails), open));
        back(failing, open);
        // With no conditions the enrollment is eligible, and then an Action's range decides:
        // [0,10] misses 15 and [10,20] holds it. A matching any-condition on the Action makes it
        // eligible even out of range.
        final Enrollment plain = enrollment(1, none, null);
        assertTrue(walk(plain, open));
        assertFalse(walk(action("[[0,10]]", none), open));
        back(action("[]", none), open);
        assertTrue(walk(action("[[10,20]]", none), open));
        back(action("[]", none), open);
        assertTrue(walk(action("[[0,10]]", matches), open));
    }

    /**
     * An Action with no ranges whose ConfigData sets only a timeout, a retry delay and extras,
     * with the given any-conditions.
     */
    private static Action parameters(String name, Long timeoutMs, Long retryDelayMs, Map<String, String> extras,
                                     List<TargetingCondition> any) throws Exception {
        return make(Action.class, name, ItemList.empty(),
                new ConfigData(timeoutMs, retryDelayMs, null, null, null, null, null, null, extras),
                make(AnyRules.class, any), AllRules.DEFAULT, Collections.<ConfigNode>emptyList());
    }

    @Test
    public void sdkParametersTakeEachActionsSetFieldsAndNameOnlyTheEligibleActions() throws Exception {
        final StackTracker<?, ?>[] open = walkers(s);
        // The loader reads eligibility from the EligibilityFilter of the same walkers, at index 3.
        final SdkParametersLoader loader = new SdkParametersLoader((EligibilityFilter) open[3]);
        final List<Action> actions = Arrays.asList(
                parameters("first", 5L, 7L, Collections.singletonMap("k", "a"), Arrays.asList(yes())),
                parameters("second", 9L, null, null, Collections.<TargetingCondition>emptyList()));
        // Each Action is pushed, offered to every matcher of the loader while its eligibility is
        // current, and then popped, as a walk of the config would do.
        for (final Action action : actions) {
            walk(action, open);
            for (final ConditionMatcher matcher : loader.getMatchers()) {
                action.accepts(matcher);
            }
            back(action, open);
        }
        final ExperimentConfig config = new ExperimentConfig(null, null, null, null, Collections.<Segment>emptyList());
        loader.applyTo(config);
        // Fields come from every action, and the later one wins where it sets a field. Timeout is
        // 9 from second; retry delay stays 7 from first because second leaves it null; k=a comes
        // from first. Only first is named in the extras, and second, with its empty any-list, is
        // not.
        assertEquals(Long.valueOf(9), config.getOptions().timeoutMs);
        assertEquals(Long.valueOf(7), config.getOptions().retryDelayMs);
        assertEquals(map("k", "a", "", "first"), new HashMap<String, Object>(config.getOptions().extras));
    }
}
