/*
 * Carries the configurable properties and Android context used for initialization. When run, it
 * wraps itself in an InitRunnable and enqueues that on the config from Apptimize.configStore.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class InitTask extends ApptimizeTask {
    final Properties configurableProperties;
    final Context context;

    InitTask(Properties configurableProperties, Context context) {
        super();
        this.configurableProperties = configurableProperties;
        this.context = context;
    }

    @Override
    public void run() {
        Apptimize.configStore.getConfig().enqueue(new InitRunnable(this));
    }
}
