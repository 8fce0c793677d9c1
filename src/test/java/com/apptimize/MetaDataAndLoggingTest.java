/*
 * Robolectric tests of two facade behaviors after setup: how long calls wait for metadata, and
 * which lines Logger prints at each log level. Timing comes from millisOf, and assertWaited allows
 * 2000 ms of slack, requiring the full timeout only while metaDataLatch is still closed. The first
 * test then gives the store an empty test list and idles the main looper until the latch opens.
 * The second test checks the guard and the DEBUG output through ShadowLog.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The wait for metadata and the log level, each from the facade after setup. */
@RunWith(RobolectricTestRunner.class)
public class MetaDataAndLoggingTest {
    /**
     * nanoTime is monotonic, and the integer division truncates, so 300.9 ms counts as 300.
     */
    private static long millisOf(final Runnable call) {
        final long start = System.nanoTime();
        call.run();
        return (System.nanoTime() - start) / 1000000L;
    }

    /** The call returns within its timeout; while no metadata has come it waits all of it. */
    private static void assertWaited(final long timeout, final long elapsed) {
        // For a timeout of 300 and an elapsed time of 320, this passes, and so does the lower
        // bound while the latch is closed.
        assertTrue(elapsed + " ms", elapsed < timeout + 2000);
        // Metadata may arrive during the call and end the wait early, so the lower bound holds
        // only while the latch is still closed.
        if (Apptimize.metaDataLatch.getCount() > 0) {
            assertTrue(elapsed + " ms", elapsed >= timeout);
        }
    }

    @Test
    public void callsWaitForMetadataUpToTheTimeoutClampedTo5000Ms() throws InterruptedException {
        // VERBOSE makes sure the INFO line checked later is printed.
        Apptimize.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "wait-key",
                new ApptimizeOptions().setUpdateMetaDataTimeout(300L));
        assertEquals("wait-key", Apptimize.getAppKey()); // a public call waits for the work setup queued

        // the options setup was given
        assertWaited(300, millisOf(new Runnable() {
            @Override
            public void run() {
                Apptimize.getTestInfo();
            }
        }));
        // no timeout: no wait
        assertTrue(millisOf(new Runnable() {
            @Override
            public void run() {
                // Options with no timeout set.
                Apptimize.getTestInfo(new ApptimizeOptions());
            }
        }) < 2000);
        // a timeout of 0 (or above 5000) is replaced by 5000 ms
        final ApptimizeOptions zero = new ApptimizeOptions().setUpdateMetaDataTimeout(0L);
        // Cleared so printed() finds the line this call writes.
        ShadowLog.clear();
        assertWaited(5000, millisOf(new Runnable() {
            @Override
            public void run() {
                Apptimize.getExperiments(zero);
            }
        }));
        // the INFO line of the replacement: its two words are blank literals around 0 and 5000
        assertTrue(printed(Log.INFO, "05000"));

        // a test list handed to the store as the server's answer is (scheduleMetaDataUpdate, UpdateMetaDataTask):
        // once the store has processed it the SDK opens the latch, and a call with a wait returns at once
        Apptimize.core.getExperimentStore().scheduleMetaDataUpdate(
                new TestList(new ArrayList<Enrollment>(), 0), null, null, false);
        final long end = System.currentTimeMillis() + 5000;
        while (Apptimize.metaDataLatch.getCount() > 0 && System.currentTimeMillis() < end) {
            // Idles the paused main looper while polling, since any work posted to it would
            // otherwise never run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, Apptimize.metaDataLatch.getCount());
        assertTrue(millisOf(new Runnable() {
            @Override
            public void run() {
                // The latch is open, so even the 5000 ms wait returns at once.
                Apptimize.getExperiments(zero);
            }
        }) < 2000);
    }

    /**
     * Matches on level, the blank tag and the exact message.
     */
    private static boolean printed(final int type, final String message) {
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == type && "".equals(item.tag) && message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /** Every line Logger prints carries the blank tag (Logger.messages[8]); the level decides which are printed. */
    @Test
    public void theLogLevelDecidesWhatIsPrintedAndTheGuardSetupBuiltLetsCallsThrough() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "log-key");
        assertEquals("log-key", Apptimize.getAppKey());
        // the guard of setup skips no call: this device is on none of its lists
        assertNotNull(Apptimize.callGuard);
        // Checked at VERBOSE, the most verbose level, with the facade's tag.
        assertFalse(Apptimize.callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "call"));

        // a variable without a value: the core logs its quoted name at DEBUG
        try {
            Apptimize.setLogLevel(ApptimizeOptions.LogLevel.INFO);
            ShadowLog.clear();
            // At INFO, the DEBUG line for the missing value is filtered out.
            assertEquals("a", Apptimize.getString("log.first", "a"));
            assertFalse(printed(Log.DEBUG, "\"log.first\""));

            Apptimize.setLogLevel(ApptimizeOptions.LogLevel.DEBUG);
            assertEquals("b", Apptimize.getString("log.second", "b"));
            assertTrue(printed(Log.DEBUG, "\"log.second\""));
        } finally {
            // Reset in finally so later tests start at VERBOSE.
            Apptimize.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        }
    }
}
