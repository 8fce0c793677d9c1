/*
 * Checks the facade's tracking and query calls against the store setup builds. Metric sums and
 * counts are read from MetricsStore's StateUpdate through the private metrics field, and records
 * are written by the event log on another thread. getTestInfo and getExperiments are read before
 * and after a test list is handed to updateMetaData. Every test calls setUp first, which waits for
 * setup's queued work, and notes how many events are already pending, so only its own records are
 * counted.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Tracking, test info and the experiment map, each from the facade after setup. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static ExperimentStore setUp() {
        Apptimize.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "tracking-key");
        assertEquals("tracking-key", Apptimize.getAppKey()); // a public call waits for the work setup queued
        return Apptimize.core.getExperimentStore();
    }

    private static StateUpdate metricsOf(final ExperimentStore store) throws Exception {
        final Field metrics = ExperimentStore.class.getDeclaredField("metrics");
        metrics.setAccessible(true);
        return ((MetricsStore) metrics.get(store)).getStateUpdate();
    }

    private static boolean warned(final String text) {
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only WARN entries whose message equals text exactly count.
            if (item.type == android.util.Log.WARN && text.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trackAddsUpTrackMetricReplacesAndANullMetricNameIsDropped() throws Exception {
        final ExperimentStore store = setUp();
        // Records already pending from setup; the later checks add to this count.
        final int logged = store.eventLog.getPendingEvents().size();

        Apptimize.track("purchase", 2.5);
        Apptimize.track("purchase", 1.5);
        Apptimize.trackMetric("level", 3);
        Apptimize.trackMetric("level", 7);
        Apptimize.trackMetric(null, 9);

        final StateUpdate metrics = metricsOf(store);
        final Map<String, Double> values = new HashMap<String, Double>();
        // purchase is summed, 2.5 + 1.5 = 4.0; for level the later value 7 replaces 3; both names
        // were called twice, and the null name left no key.
        values.put("purchase", 4.0);
        values.put("level", 7.0);
        assertEquals(values, metrics.getMetricValues());
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        counts.put("purchase", 2);
        counts.put("level", 2);
        assertEquals(counts, metrics.getMetricCounts());

        // the event log records each tracked value on its own thread
        final long end = System.currentTimeMillis() + 5000;
        // Four records, two tracks and two metrics, with none for the null name; polled for up to
        // 5 s because the log writes on its own thread.
        while (store.eventLog.getPendingEvents().size() < logged + 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(store.eventLog.getPendingEvents().size() >= logged + 4);
    }

    /**
     * An event with no value, a typed event and a metric set once each count 1 under their name and reach the
     * event log, the typed one with its attributes (its record's keys are one blank literal: the data stays).
     */
    @Test
    public void anEventWithNoValueATypedEventAndAMetricSetOnceCountOneAndReachTheEventLog() throws Exception {
        final ExperimentStore store = setUp();
        final int logged = store.eventLog.getPendingEvents().size();

        Apptimize.track("signup");
        Apptimize.track("checkout", EventType.CUSTOM, Collections.<String, Object>singletonMap("total", 12));
        Apptimize.trackMetric("tutorial");

        final Map<String, Double> values = new HashMap<String, Double>();
        values.put("signup", 1.0);
        values.put("checkout", 1.0);
        values.put("tutorial", 1.0);
        assertEquals(values, metricsOf(store).getMetricValues());

        final long end = System.currentTimeMillis() + 5000;
        while (store.eventLog.getPendingEvents().size() < logged + 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Records follow the call order (signup, checkout with total 12, tutorial), and subList
        // picks exactly this test's three.
        assertEquals("[{\"\":{}}, {\"\":{\"total\":12}}, {\"\":{}}]",
                store.eventLog.getPendingEvents().subList(logged, logged + 3).toString());
    }

    /**
     * The store's test list, handed to its own metadata entry as a fetch would (nothing in the SDK makes one):
     * "checkout" runs variant "green", "banner" does not run: one of its conditions fails.
     */
    private static void processTests(final ExperimentStore store) throws Exception {
        // checkout carries variant id 510, name green and cycle 2, all read back by getTestInfo;
        // banner has no variant and an AllRules whose only condition is ConditionRulesTest.no().
        final List<Enrollment> tests = Arrays.asList(
                new Enrollment(AnyRules.DEFAULT, AllRules.DEFAULT, 51L, 510L, "checkout", "B", "green",
                        new ArrayList<Node>(), null, 2, 1),
                new Enrollment(AnyRules.DEFAULT, ConditionRulesTest.make(AllRules.class,
                        Arrays.asList(ConditionRulesTest.no())), 52L, null, "banner", null, null,
                        new ArrayList<Node>(), null, 1, -1));
        store.updateMetaData(new TestList(tests, 0), null, null, false);
    }

    @Test
    public void testInfoDescribesTheRunningTestsOnceMetadataHasComeAndWarnsWhileItHasNot() throws Exception {
        final ExperimentStore store = setUp();
        ShadowLog.clear();
        assertTrue(Apptimize.getTestInfo().isEmpty());
        // The warning appears only while the metadata latch is still open, and setup may already
        // have released it, so the assertion ties the two together rather than expecting either.
        assertEquals(Apptimize.metaDataLatch.getCount() > 0, warned(SyncReason.GET_TEST_INFO.getMessage()));

        processTests(store);
        final Map<String, ApptimizeTestInfo> info = Apptimize.getTestInfo();
        // Only checkout runs, so banner gets no entry.
        assertEquals(Collections.singleton("checkout"), info.keySet());
        final ApptimizeTestInfo checkout = info.get("checkout");
        assertEquals(Long.valueOf(51L), checkout.getTestId());
        assertEquals(Long.valueOf(510L), checkout.getEnrolledVariantId());
        assertEquals("green", checkout.getEnrolledVariantName());
        assertEquals(2, checkout.getCycle());
        // The info carries the current customer user id, whatever it is after setup.
        assertEquals(Apptimize.getCustomerUserId(), checkout.getUserId());
    }

    /** Every test of the list, running or not; the entry's four keys are one blank literal, so the name stays. */
    @Test
    public void experimentMapComesFromTheStoresExperimentData() throws Exception {
        final ExperimentStore store = setUp();
        ShadowLog.clear();
        assertTrue(Apptimize.getExperiments().isEmpty());
        assertEquals(Apptimize.metaDataLatch.getCount() > 0, warned(SyncReason.FETCH_EXPERIMENTS.getMessage()));

        processTests(store);
        final Map<Long, Map<String, Object>> experiments = Apptimize.getExperiments();
        // Both ids appear because the map lists every test of the list, running or not.
        assertEquals(new HashSet<Long>(Arrays.asList(51L, 52L)), experiments.keySet());
        assertEquals(Collections.<String, Object>singletonMap("", "checkout"), experiments.get(51L));
        assertEquals(Collections.<String, Object>singletonMap("", "banner"), experiments.get(52L));
    }
}
