package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Told what happens to a popup window (a PopupWindow or a Dialog) and its view.
 */
interface ViewListener {
    void onActivityReady(Object object, Activity activity);

    void onObjectReset(Object object);

    void onViewReady(Object object, View contentView);

    void onIgnored(Object object);

    void onObjectRemoved(Object object);
}
