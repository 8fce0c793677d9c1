/*
 * Tracks, under the object lock, whether results changed (dirty) and whether it was shut down.
 * requestUpload queues a SendPendingResultsTask for the registered store only when dirty, and an
 * accepted postResults clears dirty. After shutdown, requestUpload does nothing and postResults
 * returns null.
 */
package com.apptimize;

import org.json.JSONArray;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Uploads the store's results: the pending event records, which carry the tests run, the values tracked and the
 * attributes, go to the web API through ApiConnector.fetchConnection.
 */
class ResultUploader {
    private final ApiConnector connector;
    private ExperimentStore store;
    private boolean dirty;
    private boolean isShutdown;

    ResultUploader(ApiConnector connector) {
        this.connector = connector;
    }

    synchronized void register(ExperimentStore store) {
        this.store = store;
    }

    synchronized void markDirty() {
        dirty = true;
    }

    /**
     * Sends the results from the background executor if anything changed since the last upload.
     */
    synchronized void requestUpload() {
        // Nothing happens before register has supplied a store, or when no markDirty came after
        // the last accepted upload.
        if (isShutdown || store == null || !dirty) {
            return;
        }
        // The task runs on the executor, so requestUpload returns at once. dirty stays set until
        // postResults succeeds, so repeated requests before then each queue a task.
        BackgroundExecutor.executor.execute(new SendPendingResultsTask(store));
    }

    synchronized void shutdown() {
        isShutdown = true;
    }

    /**
     * Posts the pending records as they are stored.
     *
     * @return the connection of an accepted upload, else null: the records then stay queued
     */
    HttpURLConnection postResults(List testedTests, Session session, StateUpdate metrics,
                                  Map<String, Object> attributes, Map<String, Object> reserved, long age,
                                  List events, ExperimentSnapshot snapshot) {
        // The shutdown check holds the lock only briefly, so the network call below runs without
        // it and other synchronized calls are not blocked while it runs.
        synchronized (this) {
            if (isShutdown) {
                return null;
            }
        }
        // events becomes the body as a JSON array string. A null connection keeps dirty set, so a
        // later requestUpload tries again.
        final HttpURLConnection connection = connector.fetchConnection(new JSONArray(events).toString(), null);
        if (connection != null) {
            synchronized (this) {
                dirty = false;
            }
        }
        return connection;
    }
}
