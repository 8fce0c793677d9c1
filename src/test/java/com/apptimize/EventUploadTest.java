package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: event records are built, stored in the SDK's database and handed to the upload path. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {
    private static int storedRows(final ApptimizeContext log) {
        final SessionHandle handle = log.storage.database().beginRead();
        try {
            return handle.count();
        } finally {
            handle.close();
        }
    }

    private static void await(final java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void recordsWaitInTheQueueTheUploadPathStoresThemAndWithNoTestsSendsNothing() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "upload-key");
        Apptimize.getAppKey();
        final ApptimizeContext log = Apptimize.core.getExperimentStore().eventLog;

        // a new user id: a text record, a previous-session record and the cleared attributes, all deferred;
        // the same id again is a reset that the store ignores
        Apptimize.setCustomerUserId("carol-jones");
        Apptimize.setCustomerUserId("carol-jones");
        await(() -> log.storedEventCount() >= 3);
        assertEquals(3, log.storedEventCount());
        assertEquals(0, storedRows(log));

        // an attribute asks for an upload: the upload path writes the queue to the database, then finds no
        // tested test in the session (no metadata comes, its address and method being blank) and posts nothing
        Apptimize.setUserAttribute("plan", "gold");
        await(() -> storedRows(log) >= 3);

        // tracked values are stored at once
        Apptimize.track("buy", 2.0);
        Apptimize.track("buy", 3.0);
        await(() -> storedRows(log) >= 6);

        final List<String> pending = new ArrayList<String>();
        for (final JSONObject record : log.getPendingEvents()) {
            pending.add(record.toString());
        }
        // every field of a record is written under a blank key, so one value is left of each
        final List<String> expected = new ArrayList<String>();
        expected.add("{\"\":\"carol-jones\"}");
        expected.add("{}");
        expected.add("{\"\":{}}");
        expected.add("{\"\":{\"plan\":\"gold\"}}");
        expected.add("{\"\":{\"\":2}}");
        expected.add("{\"\":{\"\":3}}");
        assertEquals(expected, pending);
    }
}
