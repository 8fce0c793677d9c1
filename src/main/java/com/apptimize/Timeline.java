package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Uploads the store's results (tested tests, metrics, attributes and events) to the results address.
 */
class Timeline {
    private static final String TAG = Timeline.class.getSimpleName();

    private final ApiConnector connector;
    private final String resultsUrl;
    private ExperimentStore store;
    private boolean dirty;
    private boolean isShutdown;

    Timeline(ApiConnector connector, String resultsUrl) {
        this.connector = connector;
        this.resultsUrl = resultsUrl;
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
        if (isShutdown || store == null || !dirty) {
            return;
        }
        BackgroundExecutor.executor.execute(new ScheduleTask(store));
    }

    synchronized void shutdown() {
        isShutdown = true;
    }

    /**
     * Posts the results.
     *
     * @return the connection of an accepted upload, else null
     */
    HttpURLConnection postResults(List testedTests, Session session, StateUpdate metrics,
                                  Map<String, Object> attributes, Map<String, Object> reserved, long age,
                                  List events, ExperimentSnapshot snapshot) {
        synchronized (this) {
            if (isShutdown) {
                return null;
            }
        }
        final JSONArray tests = new JSONArray();
        for (Object test : testedTests) {
            tests.put(new TimedEntry(((Enrollment) test).getTestId(), ((Enrollment) test).getCycle(),
                                     ((Enrollment) test).getVariantIndex()).toJson());
        }
        final JSONArray body = new JSONArray()
                .put(session.getId())
                .put(tests)
                .put(metrics.getVersion())
                .put(new JSONObject(metrics.getMetricValues()))
                .put(new JSONObject(metrics.getMetricCounts()))
                .put(new JSONObject(attributes))
                .put(new JSONObject(reserved))
                .put(age)
                .put(new JSONArray(events))
                .put(new JSONArray(snapshot == null ? Collections.emptySet() : snapshot.getActiveIds()));

        HttpURLConnection connection = null;
        try {
            connection = connector.openConnection(new URL(resultsUrl));
            connection.setDoOutput(true);
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warning(TAG, String.valueOf(connection.getResponseCode()));
                connection.disconnect();
                return null;
            }
            synchronized (this) {
                dirty = false;
            }
            return connection;
        } catch (IOException e) {
            Logger.warning(TAG, String.valueOf(e.getMessage()), e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}
