/*
 * Receives the hooked dismiss call, tells every handler of the installer that this dialog's popup
 * is gone, and returns the call's own result unchanged.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook on the Dialog method that dismisses it.
 */
class DialogDismissHook implements MethodHook {
    private final WindowHookInstaller installer;

    DialogDismissHook(WindowHookInstaller installer) {
        this.installer = installer;
    }

    @Override
    public Object onInvoke(Object self, Method method, Object result, Object[] args) {
        for (ViewEventHandler handler : installer.handlers) {
            // A new Popup wrapper is made for each handler.
            handler.onPopupDismissed(new Popup(self));
        }
        return result;
    }
}
