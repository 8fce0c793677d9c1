package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Setup's request for the latest config from the server; the app info it brings goes to the guard.
 */
final class ConfigFetchTask implements Runnable, Callback<JSONObject> {
    private static final String TAG = ConfigFetchTask.class.getSimpleName();

    private final ApiConnector connector;
    private final String serverUrl;
    private final ConfigCache guard;

    ConfigFetchTask(ApiConnector connector, String serverUrl, ConfigCache guard) {
        this.connector = connector;
        this.serverUrl = serverUrl;
        this.guard = guard;
    }

    @Override
    public void run() {
        connector.fetchConfig(serverUrl, null, this);
    }

    @Override
    public void onResponse(JSONObject appInfo, HttpURLConnection urlConnection) {
        if (appInfo != null) {
            guard.applyConfig(appInfo);
        }
    }

    @Override
    public void onError() {
        // not modified: the config in force stays
    }

    @Override
    public void onStart() {
        Logger.warningAlways(TAG, serverUrl);
    }

    @Override
    public void onFinish() {
        // offline: nothing was asked
    }
}
