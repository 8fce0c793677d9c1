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

/** Job 23: a second setup, a new core over the same app, finds what the first one stored. */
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
        Apptimize.getAppKey();
        final ApptimizeCore first = Apptimize.core;
        final ExperimentStore store = first.getExperimentStore();

        Apptimize.setCustomerUserId("dana-white");
        Apptimize.forceVariant(42L);
        Apptimize.forceVariant(7L);
        Apptimize.forceVariant(42L);
        Apptimize.track("buy", 2.0);
        final long end = System.currentTimeMillis() + 5000;
        while (storedRows(store.eventLog) < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        final int records = storedRows(store.eventLog);
        assertEquals(4, records);
        final Long session = store.getSessionId();

        Apptimize.setup(context, "restart-key");
        assertEquals("dana-white", Apptimize.getCustomerUserId());
        assertNotSame(first, Apptimize.core);
        final ExperimentStore next = Apptimize.core.getExperimentStore();
        assertEquals(new HashSet<Long>(Arrays.asList(7L, 42L)), next.getTargetingIds());
        assertEquals(session, next.getSessionId());
        assertEquals(records, next.eventLog.storedEventCount());
    }
}
