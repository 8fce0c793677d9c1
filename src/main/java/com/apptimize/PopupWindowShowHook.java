/*
 * Casts the receiver to PopupWindow and reports it to every handler on the installer as shown,
 * together with its content view, then returns the call's result unchanged. Each handler gets its
 * own Popup, and the wrappers are equal because they share the window's identity.
 */
package com.apptimize;

import android.widget.PopupWindow;

import java.lang.reflect.Method;

/**
 * The hook on the PopupWindow method that shows it with its layout parameters.
 */
class PopupWindowShowHook implements MethodHook {
    private final WindowHookInstaller installer;

    PopupWindowShowHook(WindowHookInstaller installer) {
        this.installer = installer;
    }

    @Override
    public Object onInvoke(Object self, Method method, Object result, Object[] args) {
        final PopupWindow window = (PopupWindow) self;
        for (ViewEventHandler handler : installer.handlers) {
            handler.onPopupShown(new Popup(window), window.getContentView());
        }
        return result;
    }
}
