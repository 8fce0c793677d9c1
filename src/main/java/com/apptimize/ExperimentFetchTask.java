/*
 * Both the job and its response callback: run asks the connector for one experiment's keys and
 * passes itself as the callback, whose outcome reaches the listener as success with the key set or
 * as failure by experiment name.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

/**
 * Fetches the content names of one experiment and reports to its listener.
 */
final class ExperimentFetchTask implements Runnable, Callback<Set<String>> {
    private final ResourceFetchDispatcher dispatcher;
    private final String experimentName;
    private final FetchListener listener;

    ExperimentFetchTask(ResourceFetchDispatcher dispatcher, String experimentName, FetchListener listener) {
        this.dispatcher = dispatcher;
        this.experimentName = experimentName;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The request is made on whatever thread runs the task; the result arrives through the
        // Callback methods below.
        dispatcher.settingsManager.connector.getKeys(experimentName, this);
    }

    @Override
    public void onResponse(Set<String> data, HttpURLConnection urlConnection) {
        // The connection is not used; only the key set is passed on.
        listener.onSuccess(experimentName, data);
    }

    @Override
    public void onNotModified() {
        // Not-modified, failed and offline results are all reported the same way, as a failure
        // with no data, so the listener can't tell them apart.
        listener.onFailure(experimentName);
    }

    @Override
    public void onFailed() {
        listener.onFailure(experimentName);
    }

    @Override
    public void onOffline() {
        listener.onFailure(experimentName);
    }
}
