/*
 * Tells every handler registered on the installer that a Popup wrapping the receiver was
 * dismissed, then returns the call's result unchanged.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook on the PopupWindow method that dismisses it.
 */
class PopupWindowDismissHook implements MethodHook {
    private final WindowHookInstaller installer;

    PopupWindowDismissHook(WindowHookInstaller installer) {
        this.installer = installer;
    }

    @Override
    public Object onInvoke(Object self, Method method, Object result, Object[] args) {
        for (ViewEventHandler handler : installer.handlers) {
            handler.onPopupDismissed(new Popup(self));
        }
        return result;
    }
}
