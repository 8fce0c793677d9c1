/*
 * Queued as a PollTask; the long comes back in resultRef, so the caller reads it only once the
 * task has run, and a key with no stored value gives defValue.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a long from the SDK's preferences into a reference.
 */
final class GetLongTask extends PollTask {
    final PreferencesStore store;
    final AtomicReference<Long> resultRef;
    final Context context;
    final String key;
    final long defValue;

    GetLongTask(PreferencesStore store, AtomicReference<Long> resultRef, Context context, String key,
            long defValue) {
        this.store = store;
        this.resultRef = resultRef;
        this.context = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        resultRef.set(store.getPrefs(context).getLong(key, defValue));
    }
}
