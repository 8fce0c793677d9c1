package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    /**
     * ActivityStateMachine: the first started Activity brings the app to the foreground, and the preview
     * channel's listener clears its active flag; stopping the last one only makes the background pending, so a
     * restart within the delay tells no one; the DelayedTrigger then moves it to the background and the flag is set.
     */
    @Test
    public void startedAndStoppedActivitiesMoveTheAppBetweenForegroundAndBackground() throws Exception {
        // started before setup: its stop is one the state machine never saw, and is ignored
        final ActivityController<Activity> early = Robolectric.buildActivity(Activity.class).setup();
        final ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        final EventSink sink = Apptimize.core.getEventSink();
        assertFalse(active(sink));

        final ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        early.pause().stop();
        first.pause().stop();
        second.pause().stop();
        second.restart().resume();
        second.pause().stop();
        assertFalse(active(sink));

        final long deadline = System.currentTimeMillis() + 5000;
        while (!active(sink) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(active(sink));
    }

    private static boolean active(final EventSink sink) throws Exception {
        final Field field = EventSink.class.getDeclaredField("active");
        field.setAccessible(true);
        return field.getBoolean(sink);
    }
}
