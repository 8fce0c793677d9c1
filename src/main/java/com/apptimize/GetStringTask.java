package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a String from the SDK's preferences into a reference.
 */
final class GetStringTask extends PollTask {
    final PreferencesStore registry;
    final AtomicReference<String> resultRef;
    final Context context;
    final String key;
    final String defValue;

    GetStringTask(PreferencesStore registry, AtomicReference<String> resultRef, Context context, String key,
            String defValue) {
        this.registry = registry;
        this.resultRef = resultRef;
        this.context = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        resultRef.set(registry.getPrefs(context).getString(key, defValue));
    }
}
