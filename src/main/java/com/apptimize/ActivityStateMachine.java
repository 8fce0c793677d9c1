/*
 * Tracks whether the app is in the foreground or the background by keeping the set of activities
 * that have started but not yet stopped, and notifies registered listeners when the state changes.
 * When a lifecycle source is given, it is registered with a forwarder built from this machine. The
 * first started activity moves the state to FOREGROUND. Stopping the last one moves it to
 * PENDING_BACKGROUND and reschedules a delayed trigger built from a task that holds this machine.
 * enterBackground completes the move only if no activity has started in between. State changes
 * happen under the object's lock, and listener callbacks are made after the lock is released.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityStateMachine implements AppStateProvider {
    private static final String tag;
    /**
     * Copy-on-write list, so the notification loops can iterate outside the lock while addListener
     * runs on another thread.
     */
    private List<ScheduledAppStateListener> listeners;
    /**
     * Backed by a WeakHashMap, so the set does not keep activities alive; an activity that is
     * garbage-collected drops out of it without any stop event.
     */
    private Set<Activity> activities;
    private DelayedTrigger backgroundTimer;
    /**
     * Starts as BACKGROUND, so the first started activity produces a foreground notification.
     */
    private AppState state;
    private final Scheduler scheduler;
    private static final String[] strings;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        // Decodes the string table; each character is XORed with a five-value rolling key.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 38;
                        break;
                    case 2:
                        key = 95;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 34;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        tag = ActivityStateMachine.class.getSimpleName();
    }

    public ActivityStateMachine(ActivityLifecycleSource lifecycleSource, SessionState sessionState, Scheduler scheduler) {
        int level = RuntimeFlags.level;
        this.listeners = new CopyOnWriteArrayList<>();
        this.activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        this.backgroundTimer = sessionState.getTimerFactory().createTrigger(new BackgroundDelayTask(this));
        this.state = AppState.BACKGROUND;
        this.scheduler = scheduler;
        if (lifecycleSource != null) {
            lifecycleSource.register(new ActivityLifecycleForwarder(this, null));
        }

        if (PollTask.active) {
            ++level;
            RuntimeFlags.level = level;
        }

    }

    @Override
    public void addListener(AppStateListener listener) {
        // Listeners are stored wrapped together with the scheduler, and the notification loops
        // call the wrapper rather than the listener passed in here.
        this.listeners.add(new ScheduledAppStateListener(this.scheduler, listener));
    }

    @Override
    public synchronized boolean isInBackground() {
        return this.state == AppState.BACKGROUND;
    }

    /**
     * Completes a pending move to the background. It does nothing if an activity has started
     * again, which sets the state back to FOREGROUND, or if the state is already BACKGROUND, so a
     * late trigger cannot send a second onBackground.
     */
    final void enterBackground() {
        int level = RuntimeFlags.level;
        boolean notify = false;
        synchronized (this) {
            if (this.state == AppState.PENDING_BACKGROUND) {
                this.state = AppState.BACKGROUND;
                notify = true;
                if (level != 0) {
                    notify = false;
                }
            }
        }

        // Callbacks run after the synchronized block ends, so no listener code runs while this
        // machine's lock is held.
        if (notify) {
            for (AppStateListener listener : this.listeners) {
                listener.onBackground();
                if (level != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Moves to the background in two steps. The state becomes PENDING_BACKGROUND at once, and
     * backgroundTimer is rescheduled with 600 so the final switch happens later. A call made while
     * the state is already pending or in the background only logs a warning.
     */
    private synchronized void scheduleBackground() {
        if (this.state != AppState.PENDING_BACKGROUND && this.state != AppState.BACKGROUND) {
            this.state = AppState.PENDING_BACKGROUND;
            this.backgroundTimer.rescheduleLater(600L);
            return;
        }
        Logger.warningAlways(tag, strings[1]);
    }

    /**
     * Handles the first started activity. From BACKGROUND, the state becomes FOREGROUND and each
     * listener gets onForeground with the activity. From PENDING_BACKGROUND, the state silently
     * returns to FOREGROUND, which turns the pending enterBackground into a no-op. A state that is
     * already FOREGROUND only logs a warning.
     */
    private void enterForeground(Activity activity) {
        int level = RuntimeFlags.level;
        boolean notify = false;
        synchronized (this) {
            switch (this.state) {
                case FOREGROUND:
                    Logger.warningAlways(tag, strings[0]);
                    if (level == 0) {
                        break;
                    }
                    // fall through
                case PENDING_BACKGROUND:
                    // Returning before the background delay ran out: no notification.
                    this.state = AppState.FOREGROUND;
                    if (level == 0) {
                        break;
                    }
                    // fall through
                case BACKGROUND:
                    this.state = AppState.FOREGROUND;
                    notify = true;
                    break;
                default:
                    break;
            }
        }

        if (notify) {
            for (AppStateListener listener : this.listeners) {
                listener.onForeground(activity);
                if (level != 0) {
                    break;
                }
            }
        }
    }

    /**
     * The emptiness check and the add happen under one lock, so only the change from zero tracked
     * activities to one calls enterForeground. Re-adding an activity that is already tracked
     * changes nothing.
     */
    final void trackActivityStarted(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            wasEmpty = this.activities.isEmpty();
            this.activities.add(activity);
        }

        if (wasEmpty) {
            this.enterForeground(activity);
        }
    }

    final void trackActivityStopped(Activity activity) {
        boolean nowEmpty;
        synchronized (this) {
            // A stop for an activity that was never tracked, or was already removed, is ignored,
            // so unmatched stop events cannot start the background delay.
            if (!this.activities.contains(activity)) {
                return;
            }
            this.activities.remove(activity);
            nowEmpty = this.activities.isEmpty();
        }

        // Only the stop that empties the set schedules the background. For example, if A and B
        // have started, stopping A leaves {B} and changes nothing, and stopping B empties the set
        // and calls scheduleBackground.
        if (nowEmpty) {
            this.scheduleBackground();
        }
    }
}
