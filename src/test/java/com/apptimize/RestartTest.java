/*
 * Checks that a second Apptimize.setup over the same application carries over the first core's
 * stored state: customer user id, forced ids, session id, stored event rows and the last test
 * list. storedRows counts rows through a read session of the log's database and closes the session
 * even when count throws. The test compares that count to what the new store reports.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A second setup, a new core over the same app, stops the first, finds what it stored, and evaluates the
 * test list that the first store took before any new list comes.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    private static int storedRows(final ApptimizeContext log) {
        final SessionHandle handle = log.storage.database().beginRead();
        try {
            return handle.count();
        } finally {
            handle.close();
        }
    }

    @Test
    public void aSecondSetupFindsTheUserIdEnrolledIdsSessionAndRecordsOfTheFirst() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Apptimize.setup(context, "restart-key");
        // getAppKey is a synchronous call, so it returns only after setup's queued init work, and
        // first then points at a ready core.
        Apptimize.getAppKey();
        final ApptimizeCore first = Apptimize.core;
        final ExperimentStore store = first.getExperimentStore();

        Apptimize.setCustomerUserId("dana-white");
        // 42 is forced twice, but the ids form a set, so the later checks see only 7 and 42.
        Apptimize.forceVariant(42L);
        Apptimize.forceVariant(7L);
        Apptimize.forceVariant(42L);
        Apptimize.track("buy", 2.0);
        final Long session = store.getSessionId();
        // a test list the store took (its test carries no conditions and is one the forced ids name); it records
        // the active tests: one row more
        final Enrollment test = new Enrollment(AnyRules.DEFAULT, AllRules.DEFAULT, 42L, 420L, "welcome",
                "B", "variantB", Arrays.<Node>asList(
                        new StringNode("vars.greeting", "Hi", false, AnyRules.DEFAULT, AllRules.DEFAULT),
                        new ScopedNode("welcome", "bigText", false, AnyRules.DEFAULT, AllRules.DEFAULT)),
                null, 1, 0);
        store.updateMetaData(new TestList(Arrays.asList(test), 0), null, null, false);

        // the second setup stops the first SDK: it stores the records it still holds, then its store shuts down
        Apptimize.setup(context, "restart-key");
        assertEquals("dana-white", Apptimize.getCustomerUserId());
        // Read from the first store's log after the second setup has made the first SDK write what
        // it still held.
        final int records = storedRows(store.eventLog);
        assertEquals(5, records);
        // The first store is shut down by now, so this add is ignored and its ids stay 7 and 42.
        store.addEnrolledId(99L);
        assertEquals(new HashSet<Long>(Arrays.asList(7L, 42L)), store.getTargetingIds());
        assertNotSame(first, Apptimize.core);
        final ExperimentStore next = Apptimize.core.getExperimentStore();
        assertEquals(new HashSet<Long>(Arrays.asList(7L, 42L)), next.getTargetingIds());
        // The same session id shows the new store restored the saved session rather than starting
        // another.
        assertEquals(session, next.getSessionId());
        assertEquals(records, next.eventLog.storedEventCount());
        // the stored list is evaluated at once: the variant's value and code block, with no new list
        assertEquals("Hi", Apptimize.getString("vars.greeting", "Hello"));
        final VariablesTest.Greeting block = new VariablesTest.Greeting(null);
        Apptimize.runTest("welcome", block);
        // ran lists the code blocks the Greeting was called with: only bigText, the ScopedNode of
        // the stored variant.
        assertEquals(Arrays.asList("bigText"), block.ran);
    }
}
