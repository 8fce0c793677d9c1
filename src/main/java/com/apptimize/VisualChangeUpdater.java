package com.apptimize;

/**
 * Hands the visual changes of the tests the user is enrolled in to the Activity registry each time the
 * experiments have been processed.
 */
final class VisualChangeUpdater implements ProcessedListener {
    private final ExperimentStore store;
    private final ActivityRegistry registry;

    VisualChangeUpdater(final ExperimentStore store, final ActivityRegistry registry) {
        this.store = store;
        this.registry = registry;
    }

    @Override
    public void onExperimentsProcessed() {
        registry.update(store.getEnrolledTests());
    }
}
