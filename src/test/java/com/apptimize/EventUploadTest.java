/*
 * Robolectric test that makes event records through the Apptimize facade and follows them from the
 * event log's queue into its database and then into an upload attempt. Storing and uploading run
 * on other threads, so the helpers poll a condition for up to five seconds and count stored rows
 * through a read handle. The test checks each stored record's JSON, gives the store a test list
 * directly so that an upload is attempted, and confirms that the failed upload leaves every record
 * pending.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Event records are built, stored in the SDK's database and uploaded through ApiConnector. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {
    /**
     * Opens a read session and counts its rows, closing the handle in finally even if count
     * throws.
     */
    static int storedRows(final ApptimizeContext log) {
        final SessionHandle handle = log.storage.database().beginRead();
        try {
            return handle.count();
        } finally {
            handle.close();
        }
    }

    /**
     * Returns without failing on timeout, so a later assertion is what catches a condition that
     * never came true.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    // the web API's request ended in its MalformedURLException branch
    private static boolean uploadFailed() {
        // Looks for any ApiConnector line whose throwable is a MalformedURLException.
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("ApiConnector".equals(item.tag) && item.throwable instanceof MalformedURLException) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recordsWaitInTheQueueAreStoredAndPostedThroughFetchConnectionWhoseFailureKeepsThem() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "upload-key");
        // A public call that waits for the work setup queued.
        Apptimize.getAppKey();
        // The event log holds both the in-memory queue and the storage the rows are read from.
        final ApptimizeContext log = Apptimize.core.getExperimentStore().eventLog;

        // a new user id: a text record, a previous-session record and the cleared attributes, all deferred;
        // the same id again is a reset that the store ignores
        Apptimize.setCustomerUserId("carol-jones");
        Apptimize.setCustomerUserId("carol-jones");
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return log.storedEventCount() >= 3;
            }
        });
        // Exactly 3 proves the repeated id added nothing; 0 rows shows the records are still only
        // queued.
        assertEquals(3, log.storedEventCount());
        assertEquals(0, storedRows(log));

        // an attribute asks for an upload: the upload path writes the queue to the database, then finds no
        // tested test in the session (no metadata comes, its address and method being blank) and posts nothing
        Apptimize.setUserAttribute("plan", "gold");
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return storedRows(log) >= 3;
            }
        });

        // tracked values are stored at once
        Apptimize.track("buy", 2.0);
        Apptimize.track("buy", 3.0);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Six rows: three from the user id, one attribute and two tracked values.
                return storedRows(log) >= 6;
            }
        });

        final List<String> pending = new ArrayList<String>();
        // Records come back in the order they were made, as the expected list assumes.
        for (final JSONObject record : log.getPendingEvents()) {
            pending.add(record.toString());
        }
        // every field of a record is written under a blank key, so one value is left of each
        final List<String> expected = new ArrayList<String>();
        expected.add("{\"\":\"carol-jones\"}");
        expected.add("{}");
        expected.add("{\"\":{}}");
        expected.add("{\"\":{\"plan\":\"gold\"}}");
        // The tracked 2.0 prints as 2 because JSONObject writes a whole double without its
        // fraction.
        expected.add("{\"\":{\"\":2}}");
        expected.add("{\"\":{\"\":3}}");
        assertEquals(expected, pending);

        // a test list, handed to the store's metadata entry as a fetch would, gives the session a tested test: a
        // test run and a tracked value, then an attribute asks for the upload, which posts the records through
        // ApiConnector.fetchConnection; its address is a blank literal, so the request ends in its own
        // MalformedURLException branch, no connection comes back and the records stay queued for the next try
        Apptimize.core.getExperimentStore().updateMetaData(new TestList(Arrays.asList(new Enrollment(
                AnyRules.DEFAULT, AllRules.DEFAULT, 41L, 410L, "welcome", "B", "variantB",
                Arrays.<Node>asList(new ScopedNode("welcome", "bigText", false, AnyRules.DEFAULT,
                        AllRules.DEFAULT)), null, 1, 0)), 0), null, null, false);
        // Set only for this block and reset in finally, so later tests see the default.
        BuildFlags.debugLogging = true;
        try {
            // Cleared so uploadFailed sees only lines from this block.
            ShadowLog.clear();
            final VariablesTest.Greeting block = new VariablesTest.Greeting(null);
            Apptimize.runTest("welcome", block);
            // block.ran shows that the variant's code ran.
            assertEquals(Arrays.asList("bigText"), block.ran);
            Apptimize.track("buy", 4.0);
            Apptimize.setUserAttribute("plan", "silver");
            await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return uploadFailed();
                }
            });
        } finally {
            BuildFlags.debugLogging = false;
        }
        // Checked again because await does not fail on timeout.
        assertTrue(uploadFailed());
        // the failed upload that ended the wait may be the one updateMetaData asked for: wait until the event log's
        // own thread has stored the records asked for since
        log.flush();
        final List<String> kept = new ArrayList<String>();
        for (final JSONObject record : log.getPendingEvents()) {
            kept.add(record.toString());
        }
        // The first six kept records equal the earlier ones in order, so the failed upload removed
        // none of them.
        assertEquals(expected, kept.subList(0, expected.size()));
        // The new tracked value of 4 is kept as well.
        assertTrue(kept.contains("{\"\":{\"\":4}}"));
    }
}
