/*
 * Task that, when the SDK can run, adds the owner's variant id to the experiment store's enrolled
 * ids; when it can't run, it does nothing.
 */
package com.apptimize;

/**
 * Forces the variant of MarkVariantTask for this user: its id joins the store's enrolled ids.
 */
final class MarkVariantRunnable extends ApptimizeTask {
    final MarkVariantTask owner;

    MarkVariantRunnable(final MarkVariantTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        if (Apptimize.canRun(getClass().getSimpleName())) {
            Apptimize.core.getExperimentStore().addEnrolledId(this.owner.variantId);
        }
    }
}
