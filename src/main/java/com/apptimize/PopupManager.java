/*
 * Tracks popups shown over Activities. onPopupShown and onPopupDismissed record each popup under
 * its root view and post listener work to the main thread. A popup that is already recorded for
 * its root is only reset. A new popup is handed to the activity monitor through a
 * PopupActivityCallback. The shown map is weakly keyed by root view and locked on itself, and the
 * factory reference can be replaced atomically.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Applies visual changes to popups (PopupWindows and Dialogs): WindowHookInstaller's hooks report them
 * shown or dismissed, and their view trees are watched under the selector of the Activity they show in.
 */
class PopupManager implements Tracker {
    static int controlFlag;

    /**
     * Popup events are posted here so that listener calls run on the main thread.
     */
    final Handler popupEvents = new Handler(Looper.getMainLooper());
    final AtomicReference<ViewWatcherFactory> factory = new AtomicReference<ViewWatcherFactory>();
    private final ActivityRegistry activities;
    private final ViewListener listener = new ViewListenerAdapter(this, null);
    /**
     * Entries disappear once their root view is no longer referenced elsewhere. WeakHashMap is not
     * thread-safe, so every access locks the map.
     */
    private final Map<View, Popup> shown = new WeakHashMap<View, Popup>();

    PopupManager(ActivityRegistry activities, ViewWatcherFactory factory, WindowHookInstaller installer) {
        this.activities = activities;
        this.factory.set(factory);
        installer.addHandler(new PopupEventListener(this, null));
    }

    /**
     * Rejects a null Activity and one that is finishing.
     */
    boolean acceptsActivity(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    void onActivityReady(Object object, Activity activity) {
        ActivityRegistry.callAttach(activities, activity);
    }

    void onObjectReset(Object object) {
        final TrackerNode node = factory.get().getPopupNode(object);
        if (node != null) {
            node.reload();
        }
    }

    /**
     * An existing tracker node is reloaded. Without one, a new root is created over the content
     * view with this manager as its tracker.
     */
    void onViewReady(Object object, View contentView, TrackerNode node) {
        if (node != null) {
            node.reload();
            return;
        }
        factory.get().createRoot(contentView, this);
    }

    /** The popup is gone: its views get their former property values back. */
    void onObjectRemoved(Object object) {
        final TrackerNode node = factory.get().getPopupNode(object);
        if (node != null) {
            node.collectFrom(true, Collections.<Tracker>emptySet());
        }
    }

    @Override
    public BranchSet getState() {
        return activities.getState();
    }

    @Override
    public List<Segment> getSelectors() {
        final List<Segment> selectors = activities.getSelectors();
        // Keeps only the first of the activities' selectors, wrapped in a ComponentList. An empty
        // list is returned as it is.
        return selectors.isEmpty() ? selectors : new ComponentList(this, selectors.get(0));
    }

    // a popup was shown
    static void onPopupShown(final PopupManager manager, final Popup popup, View view) {
        // Keyed by root view, so any view inside the popup leads to the same entry.
        final View root = view.getRootView();
        final Popup known;
        synchronized (manager.shown) {
            known = manager.shown.get(root);
        }
        // Equality compares window identity, and equals returns false when known is null. A
        // repeated show of the same window therefore only resets its node.
        if (popup.equals(known)) {
            manager.popupEvents.post(new Runnable() {
                @Override
                public void run() {
                    manager.listener.onObjectReset(popup.window);
                }
            });
            return;
        }
        manager.factory.get().getActivityMonitor().dispatchCallback(new PopupActivityCallback(manager, popup, root));
    }

    // a popup was dismissed
    static void onPopupDismissed(final PopupManager manager, final Popup popup) {
        synchronized (manager.shown) {
            // Removes one entry whose value equals the popup, meaning any wrapper of the same
            // window.
            manager.shown.values().remove(popup);
        }
        // The removal event is posted even if the popup was never recorded.
        manager.popupEvents.post(new Runnable() {
            @Override
            public void run() {
                manager.listener.onObjectRemoved(popup.window);
            }
        });
    }

    static void setShown(PopupManager manager, Popup popup, View root) {
        synchronized (manager.shown) {
            // A null popup clears the entry for that root.
            if (popup == null) {
                manager.shown.remove(root);
            } else {
                manager.shown.put(root, popup);
            }
        }
    }

    static Popup bindPopup(PopupManager manager, Activity activity, Popup popup, View root) {
        return popup.bind(manager.listener, activity, root);
    }

    /**
     * The returned Runnable tells the listener to ignore the popup's window. The activity argument
     * is not used.
     */
    static Runnable ignoreTask(final PopupManager manager, Activity activity, final Popup popup) {
        return new Runnable() {
            @Override
            public void run() {
                manager.listener.onIgnored(popup.window);
            }
        };
    }
}
