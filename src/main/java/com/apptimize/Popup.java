/*
 * Wraps a window object and, once bound, the listener, Activity and root view used to announce it.
 * Equality and hashing use the identity of the wrapped window, so separate wrappers of the same
 * window match as map values and in removals.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * A popup window (a PopupWindow or a Dialog), and where it is shown once it is bound to an Activity.
 */
final class Popup {
    final Object window;
    private ViewListener listener;
    private Activity activity;
    private View root;

    Popup(Object window) {
        this.window = window;
    }

    Popup bind(ViewListener listener, Activity activity, View root) {
        this.listener = listener;
        this.activity = activity;
        this.root = root;
        return this;
    }

    /** Tells the listener that the popup is shown in its Activity, with its view. */
    Runnable getDisplay() {
        // The bound values are copied when the Runnable is made, so a later bind does not change
        // what it reports. bind must be called before this, or run fails on a null listener.
        final ViewListener target = listener;
        final Activity shownIn = activity;
        final View view = root;
        return new Runnable() {
            @Override
            public void run() {
                target.onActivityReady(window, shownIn);
                target.onViewReady(window, view);
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Popup && ((Popup) other).window == window;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(window);
    }
}
