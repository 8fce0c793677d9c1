package com.apptimize;

public class ProviderAdapter implements SessionProvider {
    final ExperimentStore experimentStore;

    public ProviderAdapter(final ExperimentStore experimentStore) {
        this.experimentStore = experimentStore;
    }

    @Override
    public Context2 getSession() {
        return this.experimentStore.currentSession();
    }
}
