/*
 * Drives Activity lifecycles under Robolectric and watches two effects of the app moving to the
 * background. One is the EventSink's private inBackground flag, read by reflection. The other is
 * the number of event rows stored, read through EventUploadTest.storedRows. The work runs on other
 * threads, so every check polls until a deadline of about five seconds instead of asserting at
 * once. The last check scans the captured log for a NullPointerException whose top frame is in
 * SettingsManager.reset.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    /**
     * ActivityStateMachine: the first started Activity brings the app to the foreground, and the preview
     * channel's listener clears its background flag; stopping the last one only makes the background pending, so a
     * restart within the delay tells no one; the DelayedTrigger then moves it to the background and the flag is set.
     * Going to the background, the stores flush: the event records still queued are written to the database.
     */
    @Test
    public void startedAndStoppedActivitiesMoveTheAppBetweenForegroundAndBackground() throws Exception {
        // started before setup: its stop is one the state machine never saw, and is ignored
        final ActivityController<Activity> early = Robolectric.buildActivity(Activity.class).setup();
        final ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        final EventSink sink = Apptimize.core.getEventSink();
        assertFalse(inBackground(sink));
        // a new user id: three deferred records wait in the queue
        final ApptimizeContext log = Apptimize.core.getExperimentStore().eventLog;
        Apptimize.setCustomerUserId("erin-gray");
        // Records are queued asynchronously, so this polls up to five seconds for three of them.
        // None may be in the database yet: only the move to the background flushes them.
        final long queued = System.currentTimeMillis() + 5000;
        while (log.storedEventCount() < 3 && System.currentTimeMillis() < queued) {
            Thread.sleep(20);
        }
        assertEquals(0, EventUploadTest.storedRows(log));

        final ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        early.pause().stop();
        first.pause().stop();
        second.pause().stop();
        // A restart inside the pending delay, followed by another stop, tests that the foreground
        // state seen before the delay ends is kept.
        second.restart().resume();
        second.pause().stop();
        // Checked right after the final stop: the flag must still be clear, because the move waits
        // for the DelayedTrigger's delay.
        assertFalse(inBackground(sink));

        // One five-second deadline covers both the wait for the flag and the wait for the flushed
        // rows, so a slow first wait shortens the second.
        final long deadline = System.currentTimeMillis() + 5000;
        while (!inBackground(sink) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(inBackground(sink));
        // Rows are counted only after the flag flips. Three rows means every queued record was
        // flushed.
        while (EventUploadTest.storedRows(log) < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(3, EventUploadTest.storedRows(log));
        // the stores then save, each followed by its owner's reset: the settings manager's proxy, never built (its
        // method's hidden name is blank), fails there
        final long saved = System.currentTimeMillis() + 5000;
        while (!settingsResetFailed() && System.currentTimeMillis() < saved) {
            Thread.sleep(50);
        }
        assertTrue(settingsResetFailed());
    }

    /**
     * True once any captured log entry carries a NullPointerException whose top stack frame is in
     * SettingsManager.reset. The scan covers every entry logged so far, so it can be repeated
     * while polling.
     */
    private static boolean settingsResetFailed() {
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.throwable instanceof NullPointerException
                    && item.throwable.getStackTrace()[0].toString().startsWith(SettingsManager.class.getName() + ".reset")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the EventSink field inBackground by reflection. setAccessible lets getBoolean read it
     * even though it is not public.
     */
    private static boolean inBackground(final EventSink sink) throws Exception {
        final Field field = EventSink.class.getDeclaredField("inBackground");
        field.setAccessible(true);
        return field.getBoolean(sink);
    }
}
