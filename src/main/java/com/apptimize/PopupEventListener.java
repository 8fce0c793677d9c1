/*
 * Passes view events to PopupManager's static handlers, supplying the listener's manager and the
 * popup, plus the shown view for onPopupShown.
 */
package com.apptimize;

import android.view.View;

class PopupEventListener implements ViewEventHandler {

    final PopupManager manager;

    private PopupEventListener(PopupManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPopupShown(Popup popup, View view) {
        PopupManager.onPopupShown(manager, popup, view);
    }

    @Override
    public void onPopupDismissed(Popup popup) {
        PopupManager.onPopupDismissed(manager, popup);
    }

    // Lets PopupManager reach the private constructor.
    PopupEventListener(PopupManager manager, PopupManagerAccess access) {
        this(manager);
    }
}
