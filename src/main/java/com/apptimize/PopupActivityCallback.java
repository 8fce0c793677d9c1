/*
 * Handles an activity for a pending popup. When the manager accepts the activity, this binds the
 * popup to that activity and root view, posts the binding's display to the popup events, and
 * records the binding as shown. Otherwise it posts an ignore task and records nothing as shown for
 * the root.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupActivityCallback extends ActivityLifecycleCallback {

    final PopupManager manager;
    final Popup popup;
    final View root;

    PopupActivityCallback(final PopupManager manager, final Popup popup,
                          final View root) {
        this.manager = manager;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        if (manager.acceptsActivity(activity)) {
            manager.popupEvents.post(PopupManager.bindPopup(manager, activity, popup, root).getDisplay());
            PopupManager.setShown(manager, PopupManager.bindPopup(manager, activity, popup, root), root);
            if (PopupManager.controlFlag == 0) {
                return;
            }
        }
        manager.popupEvents.post(PopupManager.ignoreTask(manager, activity, popup));
        PopupManager.setShown(manager, null, root);
    }
}
