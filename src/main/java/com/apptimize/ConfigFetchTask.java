/*
 * Runs one metadata request each time the trigger fires and chains the next one. request() or a
 * reschedule fires the trigger, whose task hands this object to the background executor, and run()
 * passes the built query to the connector with this object as the callback. Every callback outcome
 * reschedules through requestAfter, so the cycle continues only while the matching interval is
 * non-null. A parsed answer is published to find() before its resources are fetched, and it is
 * applied (marker file, then store update) only after both providers' fetches call back.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment manager's request for the latest metadata, through the SDK's ApiConnector.fetchConfig, at the
 * address, environment and platform that setup's properties give, for the app of its key. The answer's app info goes
 * to the guard and its test list to the store (scheduleMetaDataUpdate), once the source has fetched the experiments
 * that the list's change sets name and the image loader the images they name; the answer is the content those names
 * are resolved against. The guard's marker file holds the answer until the store has processed it. The next request
 * follows an answer at the poll interval, and a failed one at the sync interval, where the properties give them.
 */
final class ConfigFetchTask extends PollTask implements Callback<JSONObject>, ContentStoreProvider, ContentStore,
        ProcessedListener {
    private static final String TAG = ConfigFetchTask.class.getSimpleName();
    // the answer's key of its test list and the query's separator, blank like the package's other hidden strings
    private static final String TESTS_KEY = "";
    private static final String SEPARATOR = "";

    private final ResourceFetchDispatcher source;
    private final ConfigCache guard;
    private final ExperimentStore store;
    private final SessionState state;
    private final DelayedTrigger trigger;
    private final String query;
    private final String platform;
    /**
     * Null when the properties gave no interval or reading them failed; requestAfter then
     * schedules nothing, so the cycle stops after an outcome that uses this interval.
     */
    private final Long pollIntervalMs;
    private final Long syncIntervalMs;
    /**
     * The latest answer as find() returns it; null until the first answer, and read and written
     * only under this object's monitor.
     */
    private ContentRecord content;
    /**
     * Set by the first answer; it decides whether the fetches take what is available or wait for
     * everything.
     */
    private boolean answered;
    // the loader of the images that visual changes name, handed on by setup once it has built it
    volatile ResourceProvider images;

    ConfigFetchTask(ResourceFetchDispatcher source, Properties properties, String appKey, ConfigCache guard,
                    ExperimentStore store, SessionState state) {
        this.source = source;
        this.guard = guard;
        this.store = store;
        this.state = state;
        final StringBuilder query = new StringBuilder();
        String platform = null;
        Long pollIntervalMs = null;
        Long syncIntervalMs = null;
        // Parts are read in order; if one throws, the parts before it stay in the query and the
        // values after it stay null.
        try {
            // the address the properties name (without one the hidden default, blank here), then the app's metadata
            append(query, ApptimizeCore.getServerUrl(properties));
            append(query, appKey);
            append(query, ApptimizeCore.getEnvironmentName(properties));
            platform = ApptimizeCore.getPlatformName(properties);
            append(query, platform);
            pollIntervalMs = ApptimizeCore.getPollIntervalMs(properties);
            syncIntervalMs = ApptimizeCore.getSyncIntervalMs(properties);
        } catch (InvalidPropertyException e) {
            // an interval that is no number: no request follows on its own
            Logger.errorAlways(TAG, e.getMessage());
        }
        this.query = query.toString();
        this.platform = platform;
        this.pollIntervalMs = pollIntervalMs;
        this.syncIntervalMs = syncIntervalMs;
        // The trigger's task only hands this object to the background executor, so every firing,
        // immediate or delayed, runs run() there.
        this.trigger = state.getTimerFactory().createTrigger(new PollTask() {
            @Override
            public void run() {
                BackgroundExecutor.executor.execute(ConfigFetchTask.this);
            }
        });
        // Registers this object as the settings manager's content store provider and as a
        // processed listener of the store, both before any request is made.
        source.settingsManager.setContentStoreProvider(this);
        store.addInternalProcessedListener(this);
    }

    /**
     * Joins the non-null parts with SEPARATOR between them and never before the first; parts "a",
     * null, "b" give "a" + SEPARATOR + "b".
     */
    private static void append(StringBuilder query, String part) {
        if (part != null) {
            if (query.length() > 0) {
                query.append(SEPARATOR);
            }
            query.append(part);
        }
    }

    /**
     * Asks the server now, from the background executor.
     */
    void request() {
        trigger.scheduleNow();
    }

    /**
     * A null interval leaves nothing scheduled; otherwise the trigger is rescheduled with that
     * interval.
     */
    private void requestAfter(Long intervalMs) {
        if (intervalMs != null) {
            trigger.rescheduleLater(intervalMs);
        }
    }

    @Override
    public void run() {
        // nothing is asked while the guard blocks this device
        if (guard.isAllowed()) {
            // The outcome comes back to this object's Callback methods below.
            source.settingsManager.connector.fetchConfig(query, null, this);
        }
    }

    @Override
    public void onResponse(final JSONObject appInfo, HttpURLConnection urlConnection) {
        // A null body counts as a failure, so the retry uses the sync interval.
        if (appInfo == null) {
            onFailed();
            return;
        }
        // App info is applied to the guard before the test list is parsed, so it takes effect even
        // when parsing fails below.
        guard.applyConfig(appInfo);
        final TestList tests;
        try {
            tests = TestList.fromJson(appInfo.optJSONArray(TESTS_KEY), state);
        } catch (JSONException e) {
            Logger.warningAlways(TAG, query, e);
            // A list that cannot be parsed is not applied; the next try follows at the sync
            // interval.
            requestAfter(syncIntervalMs);
            return;
        }
        // Gathers the bundles that the SourceUpdate nodes of every test add; other node kinds add
        // nothing.
        final List<EventBundle> bundles = new ArrayList<EventBundle>();
        for (Enrollment test : tests.getAllTests()) {
            for (Node node : test.getNodes()) {
                if (node instanceof SourceUpdate) {
                    ((SourceUpdate) node).addSourceTo(bundles);
                }
            }
        }
        // Runs last, after both fetches: the marker file is written before the store is asked to
        // update, so onExperimentsProcessed removes it afterwards.
        final PollTask apply = new PollTask() {
            @Override
            public void run() {
                guard.saveToFile(appInfo.toString());
                store.scheduleMetaDataUpdate(tests, platform, null, false);
            }
        };
        // Made with the query, the same key that find() matches.
        final ExperimentUpdate update = new ExperimentUpdate(query, bundles);
        final boolean first;
        // find() takes the same monitor, so it sees either the old record or the new one, never a
        // half-made state.
        synchronized (this) {
            content = new ContentRecord() {
                @Override
                public JSONObject getContent() {
                    return appInfo;
                }
            };
            // True only for the first answer this object handles; two answers can't both see it,
            // because the flag is read and set under the lock.
            first = !answered;
            answered = true;
        }
        // the experiments, then the images that the change sets name: the first list applies with those that could
        // be had; a later one waits for all of them
        fetch(source, update, first, new PollTask() {
            @Override
            public void run() {
                fetch(images, update, first, apply);
            }
        });
        // The next poll is scheduled right away, without waiting for the fetches or the store.
        requestAfter(pollIntervalMs);
    }

    /**
     * A null provider skips straight to the next step on the calling thread; for example, with
     * images still null, the source's callback runs apply directly.
     */
    private static void fetch(ResourceProvider provider, ContentUpdate update, boolean first, PollTask then) {
        if (provider == null) {
            then.run();
        } else if (first) {
            provider.fetchAvailable(update, then);
        } else {
            provider.fetchRequired(update, then);
        }
    }

    @Override
    public void onNotModified() {
        // not modified: the test list in force stays
        requestAfter(pollIntervalMs);
    }

    @Override
    public void onFailed() {
        Logger.warningAlways(TAG, query);
        requestAfter(syncIntervalMs);
    }

    @Override
    public void onOffline() {
        // offline: nothing was asked
        requestAfter(syncIntervalMs);
    }

    @Override
    public ContentStore getContentStore() {
        return this;
    }

    @Override
    public synchronized ContentRecord find(String sourceKey) {
        // Only the query's own key matches; for any other key, or before the first answer, the
        // result is null.
        return query.equals(sourceKey) ? content : null;
    }

    @Override
    public void onExperimentsProcessed() {
        // the answer was applied: its marker file goes
        guard.deleteCache();
    }
}
