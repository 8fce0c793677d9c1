/*
 * Exposes an ExperimentStore as a SessionProvider by returning the store's current session on each
 * getSession call.
 */
package com.apptimize;

public class ProviderAdapter implements SessionProvider {
    final ExperimentStore experimentStore;

    public ProviderAdapter(final ExperimentStore experimentStore) {
        this.experimentStore = experimentStore;
    }

    @Override
    public SessionState getSession() {
        return this.experimentStore.currentSession();
    }
}
