/*
 * Checks the bucketing pieces directly, with no SDK setup: IntRange and ItemList parsing,
 * RangeFilter under a fixed Bucketer, PayloadConfig parsing, bucket hashing and hex decoding, and
 * BranchSet's selector tree. The helpers build the inputs: inRange walks a path of Actions through
 * a RangeFilter, hex reaches PayloadConfig's private decoder by reflection, and seg and bundle
 * make Segments and EventBundles. The BranchSet tests load bundles with advance, then descend with
 * rank for the screen and match for the view.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bucket ranges, the bucket hash of a PayloadConfig, and the selector tree of visual changes. */
@RunWith(RobolectricTestRunner.class)
public class BucketingRulesTest {

    @Test
    public void rangesAreOrderedPairsAndParsedActionsCannotCarryThem() throws Exception {
        // A list of pairs survives a JSON round trip unchanged, including a pair whose ends are
        // equal. The cases below show a range needs exactly two ints, with low not above high.
        assertEquals("[[3,7],[5,5]]", ItemList.fromJson(new JSONArray("[[3,7],[5,5]]")).toJson().toString());
        assertThrows(ConditionException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                IntRange.fromJsonArray(new JSONArray("[7,3]"));
            }
        });
        assertThrows(ConditionException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                IntRange.fromJsonArray(new JSONArray("[1]"));
            }
        });
        assertThrows(ConditionException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                IntRange.fromJsonArray(new JSONArray("[1,2,3]"));
            }
        });
        // A non-number element already fails while the JSON is read, so it surfaces as
        // JSONException rather than ConditionException.
        assertThrows(JSONException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                IntRange.fromJsonArray(new JSONArray("[\"a\",2]"));
            }
        });
        // an Action's ranges and its conditions share the blank key: a range pair is not a condition
        assertThrows(JSONException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                Action.fromJson(new JSONObject("{\"\":[[0,10]]}"), null);
            }
        });
        // An empty list under the key parses, giving an Action with no bucket ranges.
        assertTrue(Action.fromJson(new JSONObject("{\"\":[]}"), null).getBucketing().getItems().isEmpty());
    }

    /**
     * Pushes each Action of the path, outermost first, onto a RangeFilter whose Bucketer is fixed
     * to the given bucket. It returns the answer for the innermost Action, which also depends on
     * every parent pushed before it.
     */
    private static boolean inRange(int bucket, Action... path) {
        final RangeFilter filter = new RangeFilter();
        RangeFilter.setBucketer(filter, new Bucketer(bucket));
        for (final Action action : path) {
            filter.pushIfMatch(action);
        }
        return filter.getCurrent();
    }

    @Test
    public void rangeFilterTakesLowInclusiveHighExclusiveUnderAnInRangeParent() throws Exception {
        final List<TargetingCondition> none = Collections.emptyList();
        final Action action = ConditionRulesTest.action("[[0,10],[20,30]]", none);
        // With [[0,10],[20,30]], bucket 0 and bucket 9 are in and bucket 10 is out; bucket 29 is
        // in and bucket 30 is out. So each pair is low inclusive, high exclusive.
        assertTrue(inRange(0, action));
        assertTrue(inRange(9, action));
        assertFalse(inRange(10, action));
        assertTrue(inRange(29, action));
        assertFalse(inRange(30, action));
        // An Action with no ranges takes no bucket at all.
        assertFalse(inRange(5, ConditionRulesTest.action("[]", none)));
        // Bucket 5 lies in the child's [0,10], but the parent's [[20,30]] rejects it, so the child
        // is out too.
        assertFalse(inRange(5, ConditionRulesTest.action("[[20,30]]", none), action));
    }

    /**
     * Calls PayloadConfig's private static hexToBytes by reflection and rethrows the cause of an
     * InvocationTargetException, so tests can assert on the decoder's own
     * IllegalArgumentException.
     */
    private static byte[] hex(String text) throws Throwable {
        final Method method = PayloadConfig.class.getDeclaredMethod("hexToBytes", String.class);
        method.setAccessible(true);
        try {
            return (byte[]) method.invoke(null, text);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    public void payloadConfigReadsOneBlankKeyAndItsBlankDigestLeavesNoBucket() throws Throwable {
        // rules, "any" and "all" conditions and actions all come from the one blank key
        final PayloadConfig config = PayloadConfig.fromJson(new JSONObject("{\"\":[{}]}"), null);
        // The single {} element becomes one child and also the first of the all-conditions. An
        // empty object gives a condition whose result against state() is unknown (null).
        assertEquals(1, config.getChildren().size());
        assertNull(config.getAllConditions().get(0).evaluate(ConditionRulesTest.state()));
        // a rule with a value is read as a condition too, and fails to parse
        assertThrows(JSONException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                PayloadConfig.fromJson(new JSONObject("{\"\":[{\"\":\"salt\"}]}"), null);
            }
        });
        // the digest algorithm is blank: every id and value ends in the NoSuchAlgorithm branch
        assertNull(config.computeBucket("0a0b", null));
        assertNull(config.computeBucket("0a0b", "user"));
        // A config with no key at all gives no bucket either.
        assertNull(PayloadConfig.fromJson(new JSONObject(), null).computeBucket("0a0b", null));
        // ids decode in hex pairs; the separator to strip is blank, so a dashed id is refused
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, hex("0aFF"));
        assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                hex("0a-ff");
            }
        });
        assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                hex("0af");
            }
        });
        assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                hex("zz");
            }
        });
    }

    /**
     * Builds a Segment from alternating keys and values. A repeated key keeps its last value, and
     * an odd count runs past the array end on the last key.
     */
    private static Segment seg(String... keysAndValues) {
        final Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new Segment(map);
    }

    /**
     * Wraps the items and the selector path, outermost Segment first, into one EventBundle.
     */
    private static EventBundle bundle(List<Segment> path, Element... items) {
        return new EventBundle(Arrays.asList(items), path);
    }

    @Test
    public void branchSetRanksMatchingSelectorsLeastSpecificFirst() {
        final Segment screen = seg("screen", "Main");
        final Trigger general = new Trigger("all", 0), specific = new Trigger("a", 1), other = new Trigger("b", 2);
        final ViewEvent tap = new ViewEvent("tap", "event");
        final BranchSet set = BranchSet.empty();
        // Three bundles sit under the same screen selector: one with an empty view selector, and
        // two naming id a and id b. The id a bundle also carries a ViewEvent.
        set.advance(Arrays.asList(bundle(Arrays.asList(screen, seg("id", "a")), specific, tap),
                bundle(Arrays.asList(screen, seg()), general), bundle(Arrays.asList(screen, seg("id", "b")), other)));
        // rank keeps the bundles whose first selector matches the given segment. The extra
        // orientation key does not prevent a match, so the selector's keys only need to be present
        // with equal values.
        final BranchSet top = set.rank(seg("screen", "Main", "orientation", "up"), Scope.defaultScope());
        // match descends one level: the empty selector and id=a both match a view with id a and
        // class Button, while id=b does not.
        final BranchSet view = top.match(seg("id", "a", "class", "Button"), Scope.defaultScope());
        // Items come out least specific first: the empty selector's trigger, then id=a's trigger
        // and view event in bundle order. This holds even though the id=a bundle was given first.
        // getTriggers and getViewEvents split the same list by type.
        assertEquals(Arrays.<Element>asList(general, specific, tap), view.collectItems());
        assertEquals(Arrays.asList(general, specific), view.getTriggers());
        assertEquals(Arrays.asList(tap), view.getViewEvents());
        // A screen value that differs gives an empty set.
        assertTrue(set.rank(seg("screen", "Other"), Scope.defaultScope()).isEmpty());
    }

    @Test
    public void branchSetKeepsOnlyWhatTheLatestAdvanceSent() {
        final Segment screen = seg("screen", "Main");
        final Trigger first = new Trigger("first", 1), below = new Trigger("below", 2), again = new Trigger("again", 3);
        final BranchSet set = BranchSet.empty();
        // Each advance replaces the whole tree rather than adding to it, as the steps below show.
        set.advance(Arrays.asList(bundle(Arrays.asList(screen), first)));
        set.advance(Arrays.asList(bundle(Arrays.asList(screen, seg("id", "a")), below), bundle(Arrays.asList(screen), again)));
        // After the second advance, the screen level holds only again. The earlier trigger is
        // gone, and below hangs one level deeper under id=a, so collecting at the screen level
        // leaves it out.
        assertEquals(Arrays.<Element>asList(again), set.rank(screen, Scope.defaultScope()).collectItems());
        set.advance(Arrays.asList(bundle(Arrays.asList(screen, seg("id", "a")), below)));
        // With only the deeper bundle left, the screen level carries no items of its own.
        assertEquals(Collections.emptyList(), set.rank(screen, Scope.defaultScope()).collectItems());
        set.advance(Arrays.asList(bundle(Arrays.asList(seg("screen", "Other")), first)));
        // Once nothing remains under Main, ranking it gives an empty set.
        assertTrue(set.rank(screen, Scope.defaultScope()).isEmpty());
    }
}
