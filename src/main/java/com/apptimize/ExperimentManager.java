package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the session's test list and the snapshot computed from it, and tells its callback when either changes.
 */
final class ExperimentManager {
    private final StateStore storage;
    private final List<ValueSource> identification = new ArrayList<ValueSource>();
    private final FlagStore flagStore;
    private final SessionState state;
    private String userId;
    private ExperimentStoreCallback listener;
    private ExperimentSnapshot snapshot;
    private StatusInfo status;
    // the server's metadata, asked for at the address setup's properties give; none when setup keeps offline
    private final ConfigFetchTask fetch;

    ExperimentManager(StateStore storage, InitTask localInit, InitTask initTask, List<?> identification,
                      ExperimentStore store, ConfigData config, FlagStore flagStore, String customerUserId,
                      String userId, String appKey, SessionState state, ResourceFetchDispatcher source) {
        this.storage = storage;
        for (Object item : identification) {
            if (item instanceof ValueSource) {
                this.identification.add((ValueSource) item);
            }
        }
        this.flagStore = flagStore;
        this.userId = userId;
        this.state = state;
        this.fetch = ApptimizeCore.isOfflineMode(localInit.configurableProperties) ? null
                : new ConfigFetchTask(source, initTask.configurableProperties, Apptimize.callGuard, store, state);
    }

    synchronized void setListener(ExperimentStoreCallback listener) {
        this.listener = listener;
    }

    synchronized Session getSession() {
        return storage.getSession();
    }

    synchronized ExperimentSnapshot getSnapshot() {
        return snapshot;
    }

    synchronized Set<Long> getActiveTestIds() {
        return snapshot == null ? new HashSet<Long>() : new HashSet<Long>(snapshot.getActiveIds());
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
        if (status != null) {
            evaluate(status);
        }
    }

    /**
     * Evaluates the tests against the given state, then runs the callback.
     */
    void update(StateUpdate metrics, Set<Long> enrolledIds, StatusInfo status, PollTask callback) {
        final ExperimentSnapshot previous;
        final ExperimentSnapshot current;
        synchronized (this) {
            previous = snapshot;
            current = evaluate(status);
        }
        callback.run();
        notifyChanged(previous, current, ChangeOrigin.LOCAL);
    }

    /**
     * Replaces the session's test list with the one the server sent.
     */
    void updateMetaData(TestList tests, String platform, String userId, boolean recursive, StateUpdate metrics,
                        Set<Long> enrolledIds, StatusInfo status) {
        if (userId != null) {
            synchronized (this) {
                this.userId = userId;
            }
        }
        apply(tests, metrics, status, true);
        if (recursive) {
            processPending();
        }
    }

    /**
     * Adds tests to the session's test list.
     */
    void addTests(TestList add, String method, String key, StateUpdate metrics, Set<Long> enrolledIds,
                  StatusInfo status) {
        apply(currentTests().merge(add), metrics, status, false);
    }

    /**
     * Adds tests to the session's test list; they apply at the next refresh.
     */
    synchronized void addTestList(TestList add) {
        storage.saveSession(storage.getSession().withTestSource(currentTests().merge(add)));
    }

    /**
     * Asks the server for the latest test list, and evaluates the session's one again.
     */
    void refresh() {
        if (fetch != null) {
            fetch.request();
        }
        final ExperimentSnapshot previous;
        final ExperimentSnapshot current;
        synchronized (this) {
            if (status == null) {
                return;
            }
            previous = snapshot;
            current = evaluate(status);
        }
        notifyChanged(previous, current, ChangeOrigin.LOCAL);
    }

    void processPending() {
        final ExperimentStoreCallback callback;
        synchronized (this) {
            callback = listener;
        }
        if (callback != null) {
            callback.onProcessingComplete();
        }
    }

    private void apply(TestList tests, StateUpdate metrics, StatusInfo status, boolean isNewTestList) {
        final ExperimentSnapshot previous;
        final ExperimentSnapshot current;
        final ExperimentStoreCallback callback;
        synchronized (this) {
            storage.saveSession(storage.getSession().withTestSource(tests));
            previous = snapshot;
            current = evaluate(status);
            callback = listener;
        }
        if (callback != null) {
            callback.onFetchFinished(isNewTestList, metrics);
        }
        notifyChanged(previous, current, ChangeOrigin.REMOTE);
    }

    private void notifyChanged(ExperimentSnapshot previous, ExperimentSnapshot current, ChangeOrigin origin) {
        final ExperimentStoreCallback callback;
        synchronized (this) {
            callback = listener;
        }
        if (callback != null && previous != current) {
            callback.onMetadataChanged(previous, current, origin);
        }
    }

    private TestList currentTests() {
        final TestSource source = storage.getSession().getTestSource();
        return source instanceof TestList ? (TestList) source : new TestList(new ArrayList<Enrollment>(), 0);
    }

    private ExperimentSnapshot evaluate(StatusInfo status) {
        this.status = status;
        final Map<String, Object> parameters = new HashMap<String, Object>();
        for (ValueSource source : identification) {
            parameters.putAll(source.getValues());
        }
        parameters.putAll(status.getAttributes());
        state.setStatus(status, parameters);

        snapshot = new ExperimentSnapshot(storage.getSession(), status);
        final Map<String, Boolean> flags = new HashMap<String, Boolean>();
        for (Enrollment test : currentTests().getAllTests()) {
            flags.put(test.getTestName(), snapshot.getActiveIds().contains(test.getTestId()));
        }
        flagStore.setFlags(flags);
        return snapshot;
    }
}
