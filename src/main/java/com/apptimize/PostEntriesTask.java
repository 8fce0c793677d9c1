/*
 * Holds a batch of JSON entries and the HTTP connection they go out on. When run, it passes both
 * to the recorder's uploadBatch, so the upload happens on whichever thread runs this Runnable.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

final class PostEntriesTask implements Runnable {
    final EventRecorder recorder;
    final List<JSONObject> entries;
    final HttpURLConnection connection;

    PostEntriesTask(EventRecorder recorder, List<JSONObject> entries, HttpURLConnection connection) {
        this.recorder = recorder;
        this.entries = entries;
        this.connection = connection;
    }

    @Override
    public void run() {
        recorder.uploadBatch(entries, connection);
    }
}
