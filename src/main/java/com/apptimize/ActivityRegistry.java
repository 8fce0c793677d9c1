/*
 * Connects lifecycle events to visual changes. Its ActivityTracker is registered with the source,
 * and each resume or update posts an ActivityHook through ActivityMonitor to run on the UI thread.
 * attach, reached through callAttach, records a selector built from the Activity's class and a
 * watched root for its decor view. As a Tracker, it reports the current change state ranked
 * against that selector. request sends image URIs out over the factory's event sink.
 */
package com.apptimize;

import android.app.Activity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the visual changes in force to the view tree of the resumed Activity, whose selector heads
 * every change's path, and asks the preview channel for the images that only it has.
 */
class ActivityRegistry implements Tracker {
    // JSON key of an image request; hidden, blank like the package's others
    static final String URI_KEY = "";
    private static final String TAG = ActivityRegistry.class.getSimpleName();

    final ActivityMonitor monitor;
    private final ViewWatcherFactory factory;
    private final ActivityTracker tracker = new ActivityTracker(this);
    /**
     * Weak keys, so the roots of Activities that are no longer referenced elsewhere can be
     * collected.
     */
    private final Map<Activity, TrackerNode> roots = new WeakHashMap<Activity, TrackerNode>();
    /**
     * Advanced by update under the lock and read by getState under the same lock.
     */
    private final BranchSet state = BranchSet.empty();
    /**
     * Null until the first attach; afterwards it holds only the selector of the most recently
     * attached Activity's class.
     */
    private Segment selector;

    ActivityRegistry(ActivityLifecycleSource source, ViewWatcherFactory factory) {
        this.factory = factory;
        this.monitor = factory.getActivityMonitor();
        source.register(tracker);
    }

    /** Takes the visual changes now in force and applies them to the resumed Activity. */
    void update(List<EventBundle> bundles) {
        // Only the state change is locked; refresh runs outside, so the lock is not held while the
        // hook is dispatched.
        synchronized (this) {
            state.advance(bundles);
        }
        refresh();
    }

    /** Applies the visual changes again to the resumed Activity, on its UI thread. */
    void refresh() {
        monitor.dispatchCallback(new ActivityHook(tracker));
    }

    /** Asks the preview channel for an image; the answer comes to ImageLoader.loadFromJson. */
    void request(URI uri) {
        final EventSink sink = factory.getEventSink();
        // Without a sink the request is dropped, and no image answer will arrive for this URI.
        if (sink == null) {
            return;
        }
        try {
            final JSONObject message = new JSONObject();
            message.put(URI_KEY, uri.toString());
            sink.sendMessage(message);
        } catch (JSONException e) {
            Logger.error(TAG, uri.toString(), e);
        }
    }

    /** The watched root of the Activity's views, once the changes were applied to it; else null. */
    TrackerNode getRoot(Activity activity) {
        return roots.get(activity);
    }

    @Override
    public synchronized BranchSet getState() {
        // Before any Activity has been attached there is no selector to rank against, so an empty
        // set is returned.
        return selector == null ? BranchSet.empty() : state.rank(selector, Scope.defaultScope());
    }

    @Override
    public synchronized List<Segment> getSelectors() {
        // A new list on each call, holding zero or one selector, so callers may change it freely.
        final List<Segment> result = new ArrayList<Segment>();
        if (selector != null) {
            result.add(selector);
        }
        return result;
    }

    private void attach(Activity activity) {
        synchronized (this) {
            // Replaced under the lock because getState and getSelectors read it under that lock.
            selector = SelectorFactory.create(activity.getClass(), null, null);
        }
        roots.put(activity, factory.createRoot(ViewUtils.getDecorView(activity), this));
    }

    /**
     * Static entry point so code outside the class can reach the private attach.
     */
    static void callAttach(ActivityRegistry registry, Activity activity) {
        registry.attach(activity);
    }
}
