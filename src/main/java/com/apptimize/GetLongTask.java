package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a long from the SDK's preferences into a reference.
 */
final class GetLongTask extends PollTask {
    final PreferencesStore registry;
    final AtomicReference<Long> resultRef;
    final Context context;
    final String key;
    final long defValue;

    GetLongTask(PreferencesStore registry, AtomicReference<Long> resultRef, Context context, String key,
            long defValue) {
        this.registry = registry;
        this.resultRef = resultRef;
        this.context = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        resultRef.set(registry.getPrefs(context).getLong(key, defValue));
    }
}
