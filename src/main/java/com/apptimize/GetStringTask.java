/*
 * Queued as a PollTask; the string comes back in resultRef, so the caller reads it only after the
 * task has run, and an absent key gives defValue.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a String from the SDK's preferences into a reference.
 */
final class GetStringTask extends PollTask {
    final PreferencesStore store;
    final AtomicReference<String> resultRef;
    final Context context;
    final String key;
    final String defValue;

    GetStringTask(PreferencesStore store, AtomicReference<String> resultRef, Context context, String key,
            String defValue) {
        this.store = store;
        this.resultRef = resultRef;
        this.context = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        resultRef.set(store.getPrefs(context).getString(key, defValue));
    }
}
