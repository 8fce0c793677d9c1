/*
 * When run, reads the config from Apptimize.configStore and publishes it through the supplied
 * AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class GetConfigTask extends ApptimizeTask {
    final AtomicReference returnValue;

    GetConfigTask(AtomicReference returnValue) {
        super();
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        this.returnValue.set(Apptimize.configStore.getConfig());
    }
}
