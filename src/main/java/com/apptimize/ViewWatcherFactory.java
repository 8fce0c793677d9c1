package com.apptimize;

import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds and keeps the ViewWatcher nodes of the watched view trees, and passes hooked property
 * writes on to the node of the View they were made on, which reports its view events for them.
 */
class ViewWatcherFactory {
    static boolean shortCircuit;

    private final BindingRegistry bindingRegistry;
    private final ActivityMonitor activityMonitor;
    private final EventSink eventSink;
    private final Map<View, TrackerNode> nodes = new WeakHashMap<View, TrackerNode>();

    ViewWatcherFactory(BindingRegistry bindingRegistry, ActivityMonitor activityMonitor, EventSink eventSink) {
        this.bindingRegistry = bindingRegistry;
        this.activityMonitor = activityMonitor;
        this.eventSink = eventSink;
        bindingRegistry.setFactory(this);
    }

    BindingRegistry getBindingRegistry() {
        return bindingRegistry;
    }

    ActivityMonitor getActivityMonitor() {
        return activityMonitor;
    }

    EventSink getEventSink() {
        return eventSink;
    }

    /** Children of list-like views are recycled, so they are not watched. */
    boolean shouldWatch(View view) {
        if (view == null) {
            return false;
        }
        final ViewParent parent = view.getParent();
        return !ViewClasses.absListView.isInstance(parent) && !ViewClasses.adapterViewAnimator.isInstance(parent);
    }

    TrackerNode createNode(View view, ViewWatcher parent, int index) {
        return track(view, parent, index);
    }

    /** The node at the root of a view tree whose state comes from the provider. */
    TrackerNode createRoot(View view, Tracker provider) {
        return track(view, provider, null);
    }

    private TrackerNode track(View view, Tracker provider, Integer index) {
        TrackerNode node;
        synchronized (nodes) {
            node = nodes.get(view);
        }
        if (node != null) {
            node.bind(provider, index);
            node.refreshChildren();
            return node;
        }
        node = new ViewWatcher(view, provider, index, this);
        synchronized (nodes) {
            nodes.put(view, node);
        }
        node.reload();
        return node;
    }

    /** The node of a popup's (a PopupWindow's or a Dialog's) root view, or null. */
    TrackerNode getPopupNode(Object window) {
        final View root = ViewUtils.findRootView(window);
        synchronized (nodes) {
            return root == null ? null : nodes.get(root);
        }
    }

    void onPropertySet(Object target, Binding<?, ?, ?> binding, Method method) {
        final TrackerNode node;
        synchronized (nodes) {
            node = target instanceof View ? nodes.get(target) : null;
        }
        if (node != null) {
            node.onOverrideSet(binding, method);
            // the app used the View: the events that wait for that are reported
            node.dispatchSecondaryEvents();
        }
    }
}
