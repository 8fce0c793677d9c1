/*
 * Receives the hooked show call and reports the dialog, with its window's decor view, to every
 * handler of the installer, then returns the original result unchanged.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;

/**
 * The hook on the Dialog method that shows it.
 */
class DialogShowHook implements MethodHook {
    private final WindowHookInstaller installer;

    DialogShowHook(WindowHookInstaller installer) {
        this.installer = installer;
    }

    @Override
    public Object onInvoke(Object self, Method method, Object result, Object[] args) {
        // The receiver is cast to Dialog, so this hook fits only methods called on a Dialog.
        final Dialog dialog = (Dialog) self;
        for (ViewEventHandler handler : installer.handlers) {
            handler.onPopupShown(new Popup(dialog), dialog.getWindow().getDecorView());
        }
        return result;
    }
}
