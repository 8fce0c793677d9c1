/*
 * Holds the session's test list in the state store and recomputes an ExperimentSnapshot from it
 * when the tests, status, enrolled ids or user id change. Each entry point runs evaluate under the
 * manager's lock, then calls the listener outside it with the previous and new snapshot. evaluate
 * needs a StatusInfo, so refresh does nothing, and setUserId only stores the id, until update,
 * updateMetaData or addTests has supplied one. The listener is read under the lock each time it is
 * used.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the session's test list and the snapshot computed from it, and tells its callback when either changes.
 * The snapshot comes from a depth-first walk of the config tree under the store's config (see evaluate).
 */
final class ExperimentManager {
    private final StateStore storage;
    /**
     * Value sources kept in the order given; on a key lookup the earliest source that has the key
     * wins.
     */
    private final List<ValueSource> identification = new ArrayList<ValueSource>();
    private final ExperimentStore store;
    private final ExperimentConfig config;
    private final FlagStore flagStore;
    private final String customerUserId;
    private final SessionState state;
    private String userId;
    private ExperimentStoreCallback listener;
    private ExperimentSnapshot snapshot;
    private StatusInfo status;
    /**
     * The ids last passed to evaluate, kept so setUserId and refresh can evaluate again with them.
     */
    private Set<Long> enrolledIds = Collections.emptySet();
    // the server's metadata, asked for at the address setup's properties give; none when setup keeps offline
    private final ConfigFetchTask fetch;

    /** The values that identify the user, from the store's sources in order: the first that has a key gives it. */
    private final ValueSource identificationSource = new ValueSource() {
        @Override
        public boolean containsKey(String key) {
            return find(key) != null;
        }

        @Override
        public Object get(String key) {
            final ValueSource source = find(key);
            return source == null ? null : source.get(key);
        }

        @Override
        public Map<String, Object> getValues() {
            final Map<String, Object> values = new HashMap<String, Object>();
            // Runs backwards so earlier sources are put last and overwrite later ones, matching
            // find's first-wins rule; e.g. sources A{x=1} then B{x=2} give x=1.
            for (int index = identification.size() - 1; index >= 0; index--) {
                values.putAll(identification.get(index).getValues());
            }
            return values;
        }

        private ValueSource find(String key) {
            for (ValueSource source : identification) {
                if (source.containsKey(key)) {
                    return source;
                }
            }
            return null;
        }
    };

    ExperimentManager(StateStore storage, InitTask localInit, InitTask initTask, List<?> identification,
                      ExperimentStore store, ExperimentConfig config, FlagStore flagStore, String customerUserId,
                      String userId, String appKey, SessionState state, ResourceFetchDispatcher source) {
        this.storage = storage;
        // Items that are not ValueSource are skipped without error.
        for (Object item : identification) {
            if (item instanceof ValueSource) {
                this.identification.add((ValueSource) item);
            }
        }
        this.store = store;
        this.config = config;
        this.flagStore = flagStore;
        this.customerUserId = customerUserId;
        this.userId = userId;
        this.state = state;
        // Offline mode, judged from the local init's properties, leaves fetch null, so refresh
        // only evaluates again; otherwise the fetch is set up from the other init task's
        // properties.
        this.fetch = ApptimizeCore.isOfflineMode(localInit.configurableProperties) ? null
                : new ConfigFetchTask(source, initTask.configurableProperties, appKey, Apptimize.callGuard, store,
                        state);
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
        // Returns a fresh mutable copy, empty before the first evaluation, so callers may change
        // it without touching the snapshot.
        return snapshot == null ? new HashSet<Long>() : new HashSet<Long>(snapshot.getActiveIds());
    }

    /**
     * The new user's bucket follows from the new id: the tests are walked again with the store's current state.
     */
    synchronized void setUserId(String userId) {
        this.userId = userId;
        // status is null until evaluate has run once, so before that only the id is stored. After
        // that the tests are evaluated at once, with a fresh status from the store rather than the
        // stored one, and no change notification is sent.
        if (status != null) {
            evaluate(store.buildStatusInfo(), enrolledIds);
        }
    }

    /**
     * Evaluates the tests against the given state, then runs the callback.
     */
    void update(StateUpdate metrics, Set<Long> enrolledIds, StatusInfo status, PollTask callback) {
        final ExperimentSnapshot previous;
        final ExperimentSnapshot current;
        // Reading the previous snapshot and replacing it happen under one lock, so no other
        // evaluation can come between them.
        synchronized (this) {
            previous = snapshot;
            current = evaluate(status, enrolledIds);
        }
        // The caller's task runs after evaluation and before the change notification, outside the
        // lock.
        callback.run();
        notifyChanged(previous, current, ChangeOrigin.LOCAL);
    }

    /**
     * Replaces the session's test list with the one the server sent.
     */
    void updateMetaData(TestList tests, String platform, String userId, boolean recursive, StateUpdate metrics,
                        Set<Long> enrolledIds, StatusInfo status) {
        // A null user id keeps the current one.
        if (userId != null) {
            synchronized (this) {
                this.userId = userId;
            }
        }
        // true tells the listener's onFetchFinished that a whole new list came from the server.
        apply(tests, metrics, enrolledIds, status, true);
        if (recursive) {
            // With recursive set, the listener also hears onProcessingComplete, after the change
            // notification.
            processPending();
        }
    }

    /**
     * Adds tests to the session's test list.
     */
    void addTests(TestList add, String method, String key, StateUpdate metrics, Set<Long> enrolledIds,
                  StatusInfo status) {
        // The addition is merged into the stored list and evaluated at once, but the listener is
        // told it isn't a new test list.
        apply(currentTests().merge(add), metrics, enrolledIds, status, false);
    }

    /**
     * Adds tests to the session's test list; they apply at the next refresh.
     */
    synchronized void addTestList(TestList add) {
        // Only saves the merged list; nothing is evaluated and no listener is called until the
        // next evaluation.
        storage.saveSession(storage.getSession().withTestSource(currentTests().merge(add)));
    }

    /**
     * Asks the server for the latest test list, and evaluates the session's one again.
     */
    void refresh() {
        // With fetch null (offline) the server request is skipped, but the stored list is still
        // evaluated again.
        if (fetch != null) {
            fetch.request();
        }
        final ExperimentSnapshot previous;
        final ExperimentSnapshot current;
        synchronized (this) {
            // Nothing can be evaluated before a status has been supplied.
            if (status == null) {
                return;
            }
            previous = snapshot;
            current = evaluate(status, enrolledIds);
        }
        notifyChanged(previous, current, ChangeOrigin.LOCAL);
    }

    void processPending() {
        final ExperimentStoreCallback callback;
        synchronized (this) {
            // The listener is copied under the lock and called outside it, so the lock isn't held
            // while the callback runs.
            callback = listener;
        }
        if (callback != null) {
            callback.onProcessingComplete();
        }
    }

    private void apply(TestList tests, StateUpdate metrics, Set<Long> enrolledIds, StatusInfo status,
                       boolean isNewTestList) {
        final ExperimentSnapshot previous;
        final ExperimentSnapshot current;
        final ExperimentStoreCallback callback;
        synchronized (this) {
            // Saving the list and evaluating share one lock, so the snapshot always matches the
            // list just saved.
            storage.saveSession(storage.getSession().withTestSource(tests));
            previous = snapshot;
            current = evaluate(status, enrolledIds);
            callback = listener;
        }
        if (callback != null) {
            // The fetch-finished callback comes before the change notification; both run outside
            // the lock.
            callback.onFetchFinished(isNewTestList, metrics);
        }
        notifyChanged(previous, current, ChangeOrigin.REMOTE);
    }

    private void notifyChanged(ExperimentSnapshot previous, ExperimentSnapshot current, ChangeOrigin origin) {
        final ExperimentStoreCallback callback;
        synchronized (this) {
            callback = listener;
        }
        // An identity comparison; evaluate builds a new snapshot object every time, so this holds
        // after every evaluation and previous is null only on the first.
        if (callback != null && previous != current) {
            callback.onMetadataChanged(previous, current, origin);
        }
    }

    private TestList currentTests() {
        final TestSource source = storage.getSession().getTestSource();
        // A session whose test source is not a TestList is treated as an empty list.
        return source instanceof TestList ? (TestList) source : new TestList(new ArrayList<Enrollment>(), 0);
    }

    /**
     * Walks the config tree under the store's config. The trackers follow each node down and back up: its
     * conditions (FlagEvaluator, through TargetingCondition against the identification values and the user's attributes),
     * the forced ids (IdFilter), the user's bucket range (RangeFilter), the enclosing test and event batch, and
     * what of these makes it apply (EligibilityFilter). SnapshotRecorder records the tests and values that apply;
     * the config items' values are set by key before.
     */
    private ExperimentSnapshot evaluate(StatusInfo status, Set<Long> enrolledIds) {
        // Stored first so setUserId and refresh can later repeat this evaluation.
        this.status = status;
        // Copied, so later changes to the caller's set don't alter what a later evaluation uses.
        this.enrolledIds = new HashSet<Long>(enrolledIds);
        final Map<String, Object> parameters = identificationSource.getValues();
        // Status attributes override identification values that have the same key.
        parameters.putAll(status.getAttributes());
        state.setStatus(status, identificationSource, parameters);

        final TestList tests = currentTests();
        final Map<Long, Snapshot> snapshots = new HashMap<Long, Snapshot>();
        final Map<String, ExperimentValue> assigned = new HashMap<String, ExperimentValue>();
        final Map<String, Long> owners = new HashMap<String, Long>();
        // Before the walk, every config item fills the per-id snapshot map and the name-keyed
        // value and owner maps.
        for (ConfigItem item : tests.getItems()) {
            ValueMapBuilder.putById(item, snapshots);
            ValueMapBuilder.putNamed(item, assigned, owners);
        }

        final FlagEvaluator conditions = new FlagEvaluator(state);
        final IdFilter forced = new IdFilter(this.enrolledIds);
        final RangeFilter ranges = new RangeFilter();
        final PassThroughFilter enrollment = new PassThroughFilter();
        final EligibilityFilter eligible = new EligibilityFilter();
        // The eligibility filter is given the three trackers it relies on. It comes last in the
        // tracker list, so the walk pushes it after them and pops it before them.
        EligibilityFilter.setFlagEvaluator(eligible, conditions);
        EligibilityFilter.setIdFilter(eligible, forced);
        EligibilityFilter.setRangeFilter(eligible, ranges);
        // Trackers push in this order and pop in reverse, so the nesting of each node is kept the
        // same in every tracker.
        final List<StackTracker<?, ?>> trackers = Arrays.<StackTracker<?, ?>>asList(conditions, forced, ranges,
                enrollment, new EventBatchTracker(), eligible);

        final Set<Long> running = new LinkedHashSet<Long>();
        final Map<String, ExperimentValue> values = new HashMap<String, ExperimentValue>();
        final List<EventBundle> updates = new ArrayList<EventBundle>();
        final SnapshotRecorder recorder = new SnapshotRecorder(
                snapshot == null ? Collections.<Long, Snapshot>emptyMap() : snapshot.snapshots,
                snapshots, running, values, owners, updates, state);
        SnapshotRecorder.setEnrollment(recorder, enrollment);
        SnapshotRecorder.setEligible(recorder, eligible);
        // a payload's actions are ranges of the user's bucket; a user it gives no bucket gets none of them
        final ConditionMatcher bucketing = new AcceptAllMatcher() {
            @Override
            public boolean accepts(PayloadConfig payload) {
                // The bucket depends on both the customer user id and userId, so setUserId can
                // move the user into other ranges.
                final Integer bucket = payload.computeBucket(customerUserId, userId);
                if (bucket == null) {
                    // No bucket means the payload is refused, so the walk skips its children.
                    return false;
                }
                // The bucketer is installed before the payload's children are walked, so their
                // ranges are checked against this payload's bucket.
                RangeFilter.setBucketer(ranges, new Bucketer(bucket.intValue()));
                return true;
            }
        };
        // the actions' SDK parameters become the config's options; EventLogger logs how each test was decided
        final SdkParametersLoader sdkParameters = new SdkParametersLoader(eligible);
        final List<ConditionMatcher> matchers = new ArrayList<ConditionMatcher>(Arrays.asList(bucketing, recorder,
                EventLogger.create(conditions, forced, eligible)));
        matchers.addAll(sdkParameters.getMatchers());
        walk(config, tests.getRoots(), trackers, matchers);
        // The SDK parameters collected during the walk reach the config only after the whole walk
        // has finished.
        sdkParameters.applyTo(config);

        // Assigned to the field here, inside evaluate, which every caller runs under the manager's
        // lock.
        snapshot = new ExperimentSnapshot(storage.getSession(), status, snapshots, running, values, assigned,
                owners, updates);
        final Map<String, Boolean> flags = new HashMap<String, Boolean>();
        // Every listed test gets a flag that is true only if the walk recorded it as running; e.g.
        // tests A and B with only A running give {A=true, B=false}. Tests that share a name keep
        // the flag of the last one listed.
        for (Enrollment test : tests.getAllTests()) {
            flags.put(test.getTestName(), running.contains(test.getTestId()));
        }
        flagStore.setFlags(flags);
        return snapshot;
    }

    /**
     * Pushes the node on every tracker, lets the matchers visit it, walks the children unless a matcher refuses
     * the node, then pops it.
     */
    private static void walk(ConfigNode node, List<ConfigNode> children, List<StackTracker<?, ?>> trackers,
                             List<ConditionMatcher> matchers) {
        for (StackTracker<?, ?> tracker : trackers) {
            tracker.pushIfMatch(node);
        }
        boolean descend = true;
        for (ConditionMatcher matcher : matchers) {
            // &= doesn't short-circuit, so every matcher visits the node even after one has
            // refused it; a single refusal is enough to skip the children.
            descend &= node.accepts(matcher);
        }
        if (descend) {
            for (ConfigNode child : children) {
                walk(child, child.getChildren(), trackers, matchers);
            }
        }
        // Pops in reverse push order so the trackers unwind like nested scopes; this runs whether
        // or not the children were walked, keeping pushes and pops paired.
        for (int index = trackers.size() - 1; index >= 0; index--) {
            trackers.get(index).popIfMatch(node);
        }
    }
}
