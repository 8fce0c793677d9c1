/*
 * When run, wraps itself in a MarkVariantRunnable and runs it through Dispatcher.runSynchronously.
 */
package com.apptimize;

final class MarkVariantTask extends ApptimizeTask {
    final Long variantId;

    MarkVariantTask(Long variantId) {
        super();
        this.variantId = variantId;
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new MarkVariantRunnable(this));
    }
}
