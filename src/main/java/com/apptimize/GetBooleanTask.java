/*
 * Runs as a PollTask and passes the value back through an AtomicReference, which the queuer must
 * read only after the task has run; a missing key yields defValue.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a boolean from the SDK's preferences into a reference.
 */
final class GetBooleanTask extends PollTask {
    final PreferencesStore store;
    final AtomicReference<Boolean> resultRef;
    final Context context;
    final String key;
    final boolean defValue;

    GetBooleanTask(PreferencesStore store, AtomicReference<Boolean> resultRef, Context context, String key,
            boolean defValue) {
        this.store = store;
        this.resultRef = resultRef;
        this.context = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        resultRef.set(store.getPrefs(context).getBoolean(key, defValue));
    }
}
