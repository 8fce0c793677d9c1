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
    // counts the changes handed on; only the latest are shown
    private int generation;

    VisualChangeUpdater(final ExperimentStore store, final ActivityRegistry registry, final ImageLoader images) {
        this.store = store;
        this.registry = registry;
        this.images = images;
    }

    @Override
    public void onExperimentsProcessed() {
        apply(store.getEnrolledTests());
    }

    /**
     * Changes whose images are all loaded (a metadata answer's were fetched before its list applied) show at once;
     * others once their images have loaded, unless later changes were handed on meanwhile.
     */
    void apply(final List<EventBundle> bundles) {
        final int current;
        synchronized (this) {
            current = ++generation;
        }
        if (images.hasAll(bundles)) {
            show(current, bundles);
            return;
        }
        images.fetchAll(bundles, new PollTask() {
            @Override
            public void run() {
                show(current, bundles);
            }
        });
    }

    private synchronized void show(final int current, final List<EventBundle> bundles) {
        if (current == generation) {
            registry.update(bundles);
        }
    }
}
