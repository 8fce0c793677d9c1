package com.apptimize;

import android.view.View;

/**
 * Told by WindowHookInstaller's hooks when a popup is shown (with its view) or dismissed.
 */
interface ViewEventHandler {
    void onPopupShown(Popup popup, View view);

    void onPopupDismissed(Popup popup);
}
