/*
 * Forwards view lifecycle callbacks to a PopupManager. Activity-ready, reset and removed events
 * pass straight through. View-ready events are forwarded together with the popup node that the
 * manager's factory gives for the object, and ignored objects are dropped.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewListenerAdapter implements ViewListener {
    final PopupManager popupManager;

    private ViewListenerAdapter(PopupManager popupManager) {
        this.popupManager = popupManager;
    }

    // Lets PopupManager reach the private constructor.
    ViewListenerAdapter(PopupManager popupManager, PopupManagerAccess access) {
        this(popupManager);
    }

    @Override
    public void onActivityReady(Object object, Activity activity) {
        this.popupManager.onActivityReady(object, activity);
    }

    @Override
    public void onObjectReset(Object object) {
        this.popupManager.onObjectReset(object);
    }

    @Override
    public void onViewReady(Object object, View contentView) {
        // A null content view ends the call, so neither the manager nor its factory is touched.
        if (contentView != null) {
            // factory.get() runs on every view-ready event, fetching the node for this object at
            // that moment.
            this.popupManager.onViewReady(object, contentView, this.popupManager.factory.get().getPopupNode(object));
        }

    }

    @Override
    public void onIgnored(Object object) {

    }

    @Override
    public void onObjectRemoved(Object object) {
        this.popupManager.onObjectRemoved(object);
    }

}
