package com.apptimize;

import java.util.List;

/**
 * Hands the visual changes of the tests the user is enrolled in to the Activity registry each time the
 * experiments have been processed, once the images they name are loaded.
 */
final class VisualChangeUpdater implements ProcessedListener {
    private final ExperimentStore store;
    private final ActivityRegistry registry;
    final ImageLoader images;

    VisualChangeUpdater(final ExperimentStore store, final ActivityRegistry registry, final ImageLoader images) {
        this.store = store;
        this.registry = registry;
        this.images = images;
    }

    @Override
    public void onExperimentsProcessed() {
        apply(store.getEnrolledTests());
    }

    void apply(final List<EventBundle> bundles) {
        images.fetchAll(bundles, new PollTask() {
            @Override
            public void run() {
                registry.update(bundles);
            }
        });
    }
}
