package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook on the Dialog method that dismisses it.
 */
class DialogSecondaryHook implements MethodHook {
    private final WindowHookInstaller installer;

    DialogSecondaryHook(WindowHookInstaller installer) {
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
