/*
 * Coordinates one user's experiment state: it keeps the enrolled test ids and the public
 * listeners, passes test lists, user ids and attribute changes to an ExperimentManager, and
 * records test runs, metrics and events in the event log and metrics store. The constructor wires
 * the providers, builds the manager, restores enrolled ids from the saved session and runs a first
 * attribute pass. Attribute changes flow through updateAttributes into experimentManager.update
 * with an ApplyStateTask, and results leave through the ResultUploader, which each recording call
 * marks dirty. Listener objects and snapshots are read under this instance's lock, and callbacks
 * are posted to the main thread outside it. After shutdown most mutating calls return without
 * effect.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared state is guarded by this instance's monitor. Several public methods check isShutdown
 * before taking the lock, so they can return early without blocking.
 */
public class ExperimentStore {
    /**
     * Log tag for every message from this class; assigned in the static block after the string
     * table is decoded.
     */
    static final String TAG;

    /**
     * Decoded message and key strings, read by fixed index throughout the class. It is filled once
     * and never changed afterwards.
     */
    private static final String[] STRINGS;

    static {
        // encoded string table, decoded once when the class is loaded
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        // Sized to the 72 entries of the encoded table; the loop runs over encoded.length, so a
        // longer table would overflow this array.
        String[] decoded = new String[72];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
        // TAG comes from the class's simple name, so renaming the class changes every log tag.
        TAG = ExperimentStore.class.getSimpleName();
    }

    /**
     * XORs each character with a key chosen by its position. Applying the same step twice returns
     * the input. The result is interned, so equal decoded strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Returns the key for a position, repeating with period 5, so positions 0, 5 and 10 all use
     * the same key.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 7;
            case 1:
                return 6;
            case 2:
                return 117;
            case 3:
                return 91;
            default:
                return 113;
        }
    }

    /**
     * Run listener for experiments; replaced only through its synchronized setter and read under
     * the lock in notifyRunListeners before the callback is posted.
     */
    private Apptimize.OnExperimentRunListener experimentRunListener;

    /**
     * Test run listener; handled the same way as experimentRunListener and given an
     * ApptimizeTestInfo built by buildTestInfo.
     */
    private Apptimize.OnTestRunListener testRunListener;

    /**
     * Enrollment listener used by notifyEnrolled and notifyUnenrolled; it is read under the lock
     * into a local before dispatch, so a concurrent setter cannot swap it mid-call.
     */
    private Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener;

    /**
     * Volatile because many methods read it without holding the lock. Only shutdown sets it, and
     * nothing shown clears it.
     */
    volatile boolean isShutdown;

    /**
     * Running sum of the deltas given to handleTimeouts; pending manager work is processed only
     * when it returns to zero.
     */
    private int pendingCount;

    /**
     * Proxy built in the constructor that forwards handleTimeouts calls made off the expected
     * thread; it stays null when the method lookup fails.
     */
    private TaggedLogger invoker;

    /**
     * Internal processed listeners added by addInternalProcessedListener; copy-on-write so they
     * can be iterated without the lock.
     */
    List<ProcessedListener> experimentsProcessedListeners;

    /**
     * Public processed listeners; notifyProcessed copies them under the lock before posting the
     * callback.
     */
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners;

    /**
     * Supplies the configuration values that applyNewState stores as CONFIG attributes; it is also
     * handed to every StatusInfo.
     */
    private final ValueSource configProvider;

    /**
     * Source of the options placed in StatusInfo; also wrapped as the first identification
     * provider for the manager.
     */
    private ExperimentConfig config;

    /**
     * Event log that receives events, metrics, enrollments, active test lists, attributes and
     * segments, and hands pending events to sendPendingResults.
     */
    final ApptimizeContext eventLog;

    /**
     * Holds metric values and the version last sent; its state update is passed to the manager and
     * to the uploader.
     */
    private final MetricsStore metrics;

    private final AttributeStore attributeStore;

    private final FlagStore flagStore;

    /**
     * Gets a ProviderAdapter for this store in the constructor and supplies the attribute provider
     * and group data.
     */
    private final SettingsManager settingsManager;
    private final HistoryStore historyStore;
    /**
     * Tracks enrollment dates and participation per test; refreshed from each snapshot in
     * applyNewState and applyState.
     */
    private final EnrollmentTracker enrollmentTracker;

    /**
     * Every recording method calls markDirty on it; sendPendingResults uses it to post results.
     */
    final ResultUploader resultUploader;

    /**
     * Runs queued tasks on BackgroundExecutor.executor; scheduleMetaDataUpdate uses it so metadata
     * updates leave the caller's thread.
     */
    private final TaskQueue taskQueue;

    /**
     * Persistent store whose session provides the restored enrolled ids and is rewritten by
     * saveState and saveSettings.
     */
    private final StateStore stateStore;

    /**
     * Ids of tests already recorded as run.
     */
    private final Set<Long> activeIds;

    /**
     * Our local copy of the list of enrolled tests' ids.
     */
    private final Set<Long> enrolledIds;

    /**
     * Settings taken from the session state at construction; saveSettings writes its values into
     * the stored session.
     */
    private final Settings settings;

    /**
     * Not final: setUserId replaces it, and getUserId reads it without the lock.
     */
    private String userId;

    private final String customerUserId;

    /**
     * Static methods found by initReflection; setCustomTest calls them only when both lookups
     * succeeded.
     */
    private Method mapMethod;
    private Method arrayMethod;
    final boolean isTestMode;
    /**
     * When false, setCustomTest does nothing even if the reflective methods were found.
     */
    private final boolean isEnabled;
    /**
     * Copy-on-write so notifyListeners and notifyValueRead can iterate without the lock while
     * addEventListener appends.
     */
    private List<EventListener> eventListeners;

    private final ExperimentManager experimentManager;
    private SessionState sessionState;
    private final Context context;
    /**
     * Only written by store; each call replaces the previous value.
     */
    private ExecutionData executionData;

    /**
     * The order matters: collections and listeners are set first, then the reflective methods and
     * the proxy, then the manager, and enrolledIds is assigned before applyAttributes because that
     * pass hands enrolledIds to the manager.
     */
    public ExperimentStore(StateStore storage, ApptimizeContext eventLog,
                           HistoryStore eventHistory, MetricsStore metrics,
                           AttributeStore attributeStore, FlagStore flagStore,
                           SettingsManager settingsManager, EnrollmentTracker enrollmentTracker,
                           Apptimize.OnExperimentRunListener experimentListener,
                           Apptimize.OnTestRunListener runTestListener,
                           Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                           List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                           ValueSource configProvider, String appKey,
                           String customerUserId, String userId,
                           Map<String, Object> automaticAttributes,
                           Map<String, Object> customAttributes, InitTask localInit, InitTask initTask,
                           ValueSource include, ResultUploader resultUploader, Context context,
                           SessionState state, ExperimentConfig config,
                           boolean isTestMode, boolean isEnabled) {
        this.pendingCount = 0;
        this.isShutdown = false;
        // These lists exist before any listener is added, so the history store and the given
        // processed listeners can be added to them just below.
        this.experimentsProcessedListeners = new CopyOnWriteArrayList<ProcessedListener>();
        this.processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
        this.eventListeners = new CopyOnWriteArrayList<EventListener>();
        this.activeIds = new HashSet<Long>();
        this.mapMethod = null;
        this.arrayMethod = null;

        settings = state.getSettings();

        this.stateStore = storage;

        this.eventLog = eventLog;
        this.historyStore = eventHistory;
        // The history store is registered as the first event listener, so it is offered every
        // event and value read that later listeners see.
        this.eventListeners.add(eventHistory);
        this.metrics = metrics;
        this.attributeStore = attributeStore;
        this.flagStore = flagStore;
        this.settingsManager = settingsManager;
        this.enrollmentTracker = enrollmentTracker;
        this.configProvider = configProvider;
        this.customerUserId = customerUserId;
        this.userId = userId;

        this.resultUploader = resultUploader;
        this.context = context;
        this.sessionState = state;
        this.experimentRunListener = experimentListener;

        // A null list simply leaves the public processed listeners empty.
        if (null != processedListeners) {
            this.processedListeners.addAll(processedListeners);
        }

        this.testRunListener = runTestListener;
        this.enrollmentChangedListener = enrollmentListener;
        this.isTestMode = isTestMode;
        this.config = config;
        this.isEnabled = isEnabled;

        // Uses the same shared executor that flushTasks submits to directly.
        this.taskQueue = new TaskQueue(BackgroundExecutor.executor);

        // Must run before any run listener fires, because setCustomTest needs the two methods to
        // do anything.
        initReflection();

        try {
            // Registers a method of this class taking an Integer under a name from the table, and
            // builds a tracker from the session settings; if the lookup fails, the error is logged
            // and invoker stays null.
            invoker = new ProxyBuilder(this)
                    .addMethod(STRINGS[27],
                            ExperimentStore.class.getDeclaredMethod("", Integer.class)
                    )
                    .createTracker(state.getSettings())
            ;
        } catch (NoSuchMethodException e) {
            Logger.errorConsole(TAG, STRINGS[29], e);
        }

        // Lets the settings manager read values from this store through the adapter.
        settingsManager.addProvider(new ProviderAdapter(this));

        // The manager receives three identification providers in this order: the config source,
        // the settings attribute provider, then include.
        List identification = new ArrayList();
        identification.add(new ConfigSourceAdapter(config));

        identification.add(settingsManager.getAttributeProvider());

        identification.add(include);

        // The manager receives this store, so its callbacks can reach the synchronized methods
        // here.
        experimentManager = new ExperimentManager(storage,
                                              localInit,
                                              initTask,
                                              identification,
                                              this,
                                              config,
                                              flagStore,
                                              customerUserId, userId, appKey, state, settingsManager.getProvider());

        // Registration lets the uploader call back into this store.
        resultUploader.register(this);

        // Manager events come back through an ExperimentListener adapter bound to this store.
        experimentManager.setListener(new ExperimentListener(this));

        // restore enrolled ids from a saved session
        final Session session = storage.getSession();
        // Enrolled ids come from the saved session when one exists; otherwise tracking starts from
        // an empty set.
        Set<Long> ids;
        if (session != null) {
            ids = session.getEnrolledIds();
            Logger.infoAlways(TAG, STRINGS[28] + ids.toString());

            if (EventRecord.debugFlag) {
                PollTask.flag = !PollTask.flag;
                ids = new HashSet<Long>();
            }
        } else {
            ids = new HashSet<Long>();
        }
        this.enrolledIds = ids;

        // First attribute pass: stores both maps and asks the manager to re-evaluate with the
        // restored enrolled ids.
        applyAttributes(automaticAttributes, customAttributes);
    }

    /**
     * Loads a class by name and looks up two static methods, one taking (String, Map) and one
     * taking (String, String[]). A missing class is logged at info level and leaves both null; a
     * missing method is logged as an error, which can leave only mapMethod set.
     */
    private synchronized void initReflection() {
        try {
            Class<?> targetClass = Class.forName(STRINGS[8]);
            this.mapMethod = targetClass.getDeclaredMethod(STRINGS[6],
                                                           String.class,
                                                           Map.class);

            this.arrayMethod = targetClass.getDeclaredMethod(STRINGS[7],
                                                             String.class,
                                                             String[].class);
            Logger.infoAlways(TAG, STRINGS[5]);
        } catch (ClassNotFoundException e) {
            Logger.infoAlways(TAG, STRINGS[9]);
        } catch (NoSuchMethodException e) {
            Logger.errorAlways(TAG, STRINGS[4]);
        }
    }

    /**
     * Runs without the lock, so a slow listener does not hold up other threads; the history store
     * is told first.
     */
    private void notifyValueRead(final long testId) {
        boolean debug = EventRecord.debugFlag;
        for (EventListener eventListener : eventListeners) {
            eventListener.onValueRead(testId);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Called by the event and metric methods, sometimes inside their lock and sometimes before it.
     */
    private void notifyListeners(String event,
                                 EventType type,
                                 Map<String, Object> metadata) {
        boolean debug = EventRecord.debugFlag;
        for (EventListener eventListener : eventListeners) {
            eventListener.onEvent(event, type, metadata);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Reads the snapshot, both listeners and the test under the lock, then posts callbacks outside
     * it. It returns without notifying when there is no snapshot, when the session's source is not
     * a TestList, or when the id has no test.
     */
    private void notifyRunListeners(Long testId, boolean didFire) {
        Apptimize.OnExperimentRunListener experimentRunListener;
        Apptimize.OnTestRunListener testRunListener;
        Enrollment test;
        synchronized (this) {
            ExperimentSnapshot snapshot = this.getCurrentSnapshot();
            if (null == snapshot) {
                return;
            }
            experimentRunListener = this.experimentRunListener;
            testRunListener = this.testRunListener;
            TestSource testList = snapshot.getSession().getTestSource();
            if (testList instanceof TestList) {
                test = ((TestList) testList).getTest(testId.longValue());
                // A participation that fired also updates the reflective custom-test data while
                // the lock is still held.
                if (didFire) {
                    setCustomTest(test);
                }
                if (EventRecord.debugFlag) {
                    test = null;
                }
            } else {
                test = null;
            }
        }

        if (test == null) {
            return;
        }

        MethodTracer.log(STRINGS[66] + didFire + STRINGS[67] +
                                (null != experimentRunListener ? STRINGS[65] : STRINGS[68]) +
                                " " + test.getTestId() +
                                "" + test.getTestName() +
                                "" + test.getVariantName());

        // Each listener gets its own task on the main thread; the test run listener gets a fresh
        // ApptimizeTestInfo.
        if (experimentRunListener != null) {
            AppUtils.runOnMainThread(new ExperimentRunNotifyTask(this, experimentRunListener, test, didFire));
        }

        if (testRunListener != null) {
            ApptimizeTestInfo info = buildTestInfo(test);
            AppUtils.runOnMainThread(new TestRunNotifyTask(this,
                                                         testRunListener, info, didFire));
        }
    }

    /**
     * Builds the info from the test, the enrollment tracker and the attribute store; a missing
     * enrolled time or tracker entry leaves that date null.
     */
    private ApptimizeTestInfo buildTestInfo(Enrollment test) {
        Long id = test.getTestId();

        Date enrolledDate = null;
        if (test.getEnrolledTime() != null) {
            enrolledDate = new Date(test.getEnrolledTime().longValue());
        }

        Map<Long, Long> enrollmentDates = enrollmentTracker.getEnrollmentDates();
        Date latestEnrolledDate = null;
        if (enrollmentDates.containsKey(id)) {
            latestEnrolledDate = new Date(enrollmentDates.get(id).longValue());
        }
        // The key joins the test id and cycle in the same form recordEnrollment uses for its
        // attributeKey, so both read and write the same PARTICIPATION entry.
        String experimentEngagementAttributeKey = "" + id + "" + test.getCycle();
        // The stored value must be an Integer or this cast throws; recordEnrollment writes an
        // Integer here.
        Integer timesParticipated = (Integer) attributeStore.getAttribute(Attribute.PARTICIPATION,
                                                               experimentEngagementAttributeKey
                                                         );
        // No entry yet is reported as zero.
        if (timesParticipated == null) {
            timesParticipated = 0;
        }


        return new ApptimizeTestInfo(
                test.getTestName(),
                test.getVariantId(),
                test.getVariantLabel(),
                test.getVariantName(),
                id,
                enrolledDate,
                latestEnrolledDate,
                this.enrollmentTracker.getParticipation(id.longValue()),
                test.getCycle(),
                test.getVariantIndex(),
                timesParticipated,
                this.getUserId(),
                this.getCustomerUserId()
        );
    }

    /**
     * @return test info of the active tests, keyed by test name
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfoMap() {
        boolean debug = EventRecord.debugFlag;

        Map<String, ApptimizeTestInfo> tests = new HashMap<String, ApptimizeTestInfo>();
        // Without a session, or with a source that is not a TestList, the result is an empty
        // unmodifiable map.
        Session session = experimentManager.getSession();
        if (session == null) {
            return Collections.unmodifiableMap(tests);
        }

        TestSource testSource = session.getTestSource();
        if (!(testSource instanceof TestList)) {
            return Collections.unmodifiableMap(tests);
        }

        TestList list = (TestList) testSource;

        // Iterates the manager's active ids, not the local activeIds set; an id with no test is
        // logged and skipped.
        for (Long id : getActiveIds()) {
            Enrollment test = list.getTest(id.longValue());
            if (test == null) {
                Logger.errorAlways(TAG, STRINGS[10] + id + STRINGS[11]);
                if (!debug) {
                    continue;
                }
            }

            ApptimizeTestInfo info = buildTestInfo(test);
            // Keyed by test name, so two active tests with the same name leave only the last one.
            tests.put(test.getTestName(), info);
            if (debug) {
                break;
            }
        }

        return Collections.unmodifiableMap(tests);
    }

    /**
     * Covers every test in the session's list, not only active ones; results are keyed by test id
     * and each inner map holds four fields and is unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentData() {
        boolean debug = EventRecord.debugFlag;

        Map<Long, Map<String, Object>> data = new HashMap<Long, Map<String, Object>>();

        Session session = experimentManager.getSession();
        if (session == null) {
            return Collections.unmodifiableMap(data);
        }

        TestSource testSource = session.getTestSource();
        if (!(testSource instanceof TestList)) {
            return Collections.unmodifiableMap(data);
        }

        TestList list = (TestList) testSource;

        for (Enrollment test : list.getAllTests()) {
            Map<String, Object> info = new HashMap<String, Object>();
            info.put(STRINGS[2], test.getTestId());
            info.put(STRINGS[1], test.getVariantName());
            info.put(STRINGS[3], test.getVariantId());
            info.put(STRINGS[0], test.getTestName());

            data.put(test.getTestId(), Collections.unmodifiableMap(info));
            if (debug) {
                break;
            }
        }

        return Collections.unmodifiableMap(data);
    }

    /**
     * Fires the enrollment changed listener for a test the user left.
     */
    private void notifyUnenrolled(Enrollment test, Apptimize.UnenrollmentReason reason) {
        // get our listener object
        final Apptimize.OnTestEnrollmentChangedListener listener;

        // The listener is read under the lock, then the info is built and posted outside it, so
        // the callback never runs while this store is locked.
        synchronized (this) {
            listener = enrollmentChangedListener;
        }

        if (null != listener) {
            // build the test info object
            final ApptimizeTestInfo testInfo = buildTestInfo(test);

            // run the notification in the listener
            AppUtils.runOnMainThread(new UnenrollNotifyTask(this,
                                                           listener,
                                                           testInfo,
                                                           reason));
        }
    }

    /**
     * Fires the enrollment changed listener for a test the user joined.
     */
    void notifyEnrolled(Enrollment test) {
        // get our listener object
        final Apptimize.OnTestEnrollmentChangedListener listener;


        // Same pattern as notifyUnenrolled; without a listener nothing is built.
        synchronized (this) {
            listener = enrollmentChangedListener;
        }

        // if we have a listener
        if (null != listener) {
            // build the test info object
            final ApptimizeTestInfo testInfo = buildTestInfo(test);

            // run the notification in the listener
            AppUtils.runOnMainThread(new EnrolledNotifyTask(this, listener, testInfo));
        }
    }

    /**
     * Schedules a task on the background executor.
     */
    final synchronized void flushTasks() {
        // Submits straight to the shared executor rather than through taskQueue, so it is not
        // ordered behind queued metadata updates.
        BackgroundExecutor.executor.submit(new SendPendingResultsTask(this));
    }

    /**
     * Function to notify processing listeners.
     *
     * <p> This function takes a this lock.</p>
     */
    final void notifyProcessed() {
        // synchronize access to our listeners
        final List<Apptimize.OnExperimentsProcessedListener> allListeners;
        // The copy keeps a later add or remove from changing the list being notified.
        synchronized (this) {
            // take a snapshot of the listeners
            allListeners = new LinkedList<Apptimize.OnExperimentsProcessedListener>(
                    processedListeners
            );
        }

        // run the notification on the main thread
        AppUtils.runOnMainThread(new ListenersNotifyTask(this, allListeners));
    }

    /**
     * Records the new test state and notifies the processing listeners.
     */
    synchronized void applyNewState(boolean isNewTestList, StateUpdate state) {
        boolean debug = EventRecord.debugFlag;
        // Emptying the local record means the next runTest or setEnrolled for each test records
        // its run again.
        activeIds.clear();

        List<TimedEntry> testOrder = new LinkedList<TimedEntry>();
        // Builds one TimedEntry per active test, in the manager's iteration order.
        for (Long id : getActiveIds()) {
            testOrder.add(buildTestSnapshot(id.longValue()));
            if (debug) {
                break;
            }
        }

        // A new test list is recorded with a count of -1; otherwise the current session's event
        // count is used, so a session must exist on that path.
        if (isNewTestList) {
            eventLog.recordActiveTestsWithCount(-1, getActiveIds(), testOrder);
        } else {
            int eventCount = getSession().getTestSource().getEventCount();
            eventLog.recordActiveTestsWithCount(eventCount, getActiveIds(), testOrder);
        }
        enrollmentTracker.update(getCurrentSnapshot());

        // set the initial counts before telling listeners we're done
        metrics.initCounts(state.getMetricValues(), state.getMetricCounts());

        Map<String, Object> configData;

        // A provider that throws a RuntimeException is logged and treated as an empty config map,
        // so state application still finishes.
        try {
            configData = configProvider.getValues();
        } catch(RuntimeException e) {
            Logger.error(TAG, STRINGS[36], e);
            configData = new HashMap<String, Object>();
        }

        // When the config attributes changed, the active tests are recorded again against the new
        // attributes.
        if (attributeStore.setAttributes(Attribute.CONFIG, configData)) {
            // if we got new attributes, then update the snapshot again
            eventLog.recordActiveTests(getActiveIds(), testOrder);
        }

        // Marks results for upload, schedules the send, and posts the processed callbacks, in that
        // order.
        resultUploader.markDirty();

        flushTasks();
        notifyProcessed();
    }

    /**
     * Passes the current metrics state, the enrolled ids and a fresh StatusInfo with the metadata;
     * ignored after shutdown.
     */
    synchronized void updateMetaData(TestList tests, String platform, String userId, boolean recursive) {
        // if we're shutdown, then ignore the call
        if (this.isShutdown) {
            return;
        }

        experimentManager.updateMetaData(tests, platform, userId, recursive, metrics.getStateUpdate(),
                                      this.enrolledIds, buildStatusInfo());
    }

    /**
     * Queues the work on taskQueue instead of running it on the caller's thread.
     */
    void scheduleMetaDataUpdate(final TestList tests, final String platform, final String userId, final boolean recursive) {
        taskQueue.add(new UpdateMetaDataTask(this, tests, platform, userId, recursive));
    }


    /**
     * Ignored after shutdown; otherwise the manager gets the tests with the same metrics, enrolled
     * ids and status that updateMetaData passes.
     */
    public synchronized void addTests(final TestList tests, final String method, final String key) {
        // if we are shutdown, then ignore
        if (this.isShutdown) {
            return;
        }

        // add the tests
        experimentManager.addTests(tests, method, key,
                                        metrics.getStateUpdate(), this.enrolledIds,
                                        buildStatusInfo());
    }

    public synchronized void addTestList(final TestList tests) {
        // if we are shutdown, then ignore
        if (this.isShutdown) {
            return;
        }

        // add the tests
        experimentManager.addTestList(tests);
    }

    /**
     * Has the manager re-evaluate the current tests; flushAll calls this before sending.
     */
    public synchronized void refreshTests() {
        // if we are shutdown, then ignore
        if (this.isShutdown) {
            return;
        }

        experimentManager.refresh();
    }

    /**
     * The event count is 0 without a session; otherwise it comes from the session's test source,
     * for example 12 events gives eventCount 12.
     */
    final synchronized StatusInfo buildStatusInfo() {
        Session session = getSession();
        int eventCount = 0;
        if (session != null) {
            eventCount = session.getTestSource().getEventCount();
        }

        return new StatusInfo(configProvider,
                              getAttributes(),
                              getCustomAttributes(),
                              getEnrollmentFlags(),
                              getGroups(),
                              getEvents(),
                              config.getOptions(),
                              eventCount);
    }

    /**
     * Empty attribute maps change no attributes; they trigger a re-evaluation with the updated
     * ids, and the ids are then persisted. Adding an id already present still re-evaluates and
     * saves.
     */
    public synchronized void addEnrolledId(final Long testId) {
        if (isShutdown) {
            return;
        }

        enrolledIds.add(testId);

        applyAttributes(Collections.<String, Object>emptyMap(),
                         Collections.<String, Object>emptyMap());
        saveState();
    }

    public synchronized void removeEnrolledId(final Long testId) {
        if (isShutdown) {
            return;
        }

        // Removing an absent id changes nothing but still re-evaluates and saves.
        enrolledIds.remove(testId);

        applyAttributes(Collections.<String, Object>emptyMap(),
                         Collections.<String, Object>emptyMap());
        saveState();
    }

    public synchronized void clearEnrolledIds() {
        if (isShutdown) {
            return;
        }

        // Clearing re-evaluates with no enrolled ids and persists the empty set.
        enrolledIds.clear();

        applyAttributes(Collections.<String, Object>emptyMap(),
                         Collections.<String, Object>emptyMap());
        saveState();
    }

    public synchronized void addInternalProcessedListener(ProcessedListener listener) {
        this.experimentsProcessedListeners.add(listener);
    }

    public synchronized void addEventListener(EventListener listener) {
        this.eventListeners.add(listener);
    }

    /**
     * Requires a stored session; without one it logs a warning and nothing is written.
     */
    public synchronized void saveState() {
        if (isShutdown) {
            return;
        }

        Session current = this.stateStore.getSession();
        if (null == current){
            Logger.warning(TAG, STRINGS[42]);
            return;
        }

        // The stored session is replaced by a copy carrying the current enrolled ids.
        stateStore.saveSession(current.withEnrolledIds(enrolledIds));
    }

    public synchronized void saveSettings() {
        if (isShutdown) {
            return;
        }
        Session current = this.stateStore.getSession();
        if (current == null) {
            Logger.warning(TAG, STRINGS[64]);
            return;
        }
        // The stored session is replaced by a copy carrying the current setting values.
        stateStore.saveSession(current.withSettings(settings.getValues()));
    }

    /**
     * Null when the state store holds no session.
     */
    public synchronized Long getSessionId() {
        Session session = this.stateStore.getSession();
        if (session != null) {
            return session.getId();
        }
        return null;
    }

    /**
     * Calls from another thread are handed to the invoker and return at once. On the settings' own
     * thread the delta is added to pendingCount, so deltas +1, +1, -1, -1 give counts 1, 2, 1, 0,
     * and only the last one processes pending manager work.
     */
    private void handleTimeouts(Integer delta) {
        Logger.debugConsole(TAG, STRINGS[39] + delta);

        if (!sessionState.getSettings().isCurrentThread()) {
            // hand the call over to the invoker
            invoker.log(STRINGS[41], delta);
            if (!EventRecord.debugFlag) {
                return;
            }
        }

        // Changed without this store's lock; the thread check above keeps it on one thread.
        pendingCount += delta.intValue();
        Logger.debugConsole(TAG, STRINGS[40] + pendingCount);
        if (pendingCount != 0) {
            return;
        }
        // Processing pending work needs the lock because it changes manager state that the
        // synchronized methods read.
        synchronized (this) {
            experimentManager.processPending();
        }
    }

    /**
     * The parent runs a NotifyProcessedTask once it is ready.
     */
    public void registerWith(ReadyTaskRunner parent) {
        parent.runWhenReady(new NotifyProcessedTask(this));
    }

    /**
     * Goes straight to the event log without taking this store's lock.
     */
    public void addSegments(List<Segment> segments) {
        if (isShutdown) {
            return;
        }
        eventLog.addSegments(segments);
    }

    public void removeSegments(List<Segment> segments) {
        if (isShutdown) {
            return;
        }
        eventLog.removeSegments(segments);
    }

    /**
     * Running values take precedence over assigned ones. An assigned value is returned but logged
     * as an error, with a separate message when it is a TestRunRequest.
     */
    public ExperimentValue getValue(String name) {
        if (this.isShutdown) {
            return null;
        }

        Long testId = null;

        try {
            synchronized (this) {
                // Without a snapshot there is no value and no test id, so no read is reported.
                ExperimentSnapshot snapshot = getCurrentSnapshot();
                if (snapshot == null) {
                    return null;
                }
                testId = snapshot.getTestIdsByName().get(name);

                ExperimentValue value;

                value = snapshot.getRunningValues().get(name);
                if (value != null) {
                    return value;
                }

                value = snapshot.getAssignedValues().get(name);
                if (value != null) {
                    if (value instanceof TestRunRequest) {
                        Logger.error(TAG, STRINGS[15] + Node.quote(name) + STRINGS[12]);
                        if (!EventRecord.debugFlag) {
                            return value;
                        }
                    }
                    Logger.error(TAG, STRINGS[13] + Node.quote(name) + STRINGS[14]);
                }
                return value;
            }
        }
        finally {
            // report the read of a known test to the event listeners
            if (testId != null) {
                // This runs after the synchronized block has exited, so listeners are told of the
                // read outside the lock, even when the name maps to a test but no value was found.
                notifyValueRead(testId.longValue());
            }
        }
    }

    /**
     * A test missing from the list gets -1 for both cycle and variant index.
     */
    private TimedEntry buildTestSnapshot(long testId) {
        Enrollment test = findTest(testId);
        if (test == null) {
            return new TimedEntry(testId, -1L, -1L);
        }
        return new TimedEntry(test.getTestId(), test.getCycle(), test.getVariantIndex());
    }

    /**
     * Records a run of the test behind the given variable name, if that test is currently running.
     */
    public synchronized void runTest(String name) {
        if (this.isShutdown) {
            return;
        }

        ExperimentSnapshot snapshot = this.getCurrentSnapshot();
        if (null == snapshot) {
            return;
        }

        Long testId = snapshot.getTestIdsByName().get(name);
        if (null == testId) {
            return;
        }

        Enrollment test = findTest(testId.longValue());
        if (null == test) {
            return;
        }


        // A name found only among assigned values is not a running test, so nothing is recorded.
        if (snapshot.getRunningValues().containsKey(name)) {

            boolean didFire = enrollmentTracker.recordParticipation(testId.longValue(), test.getVariantIndex());

            notifyRunListeners(testId, didFire);
            if (!activeIds.add(testId)) {
                return;
            }

            if (MethodTracer.current != null) {
                MethodTracer.log(STRINGS[71] + testId + "" + test.getTestName() + "" + test.getVariantName());
            }

            metrics.recordTestRun(testId.longValue());
            eventLog.recordEnrollment(buildTestSnapshot(testId.longValue()));

            recordEnrollment(testId.longValue());

            resultUploader.markDirty();
        }
    }

    /**
     * Writes participation attributes only for tests with a variant index, meaning not -1.
     */
    private void recordEnrollment(long testId) {
        Enrollment test = findTest(testId);

        if (test == null) {
            return;
        }

        if (test.getVariantIndex() != -1) {
            String attributeKey = "" + testId + "" + test.getCycle();
            String variantAttributeKey = "" + test.getVariantId() + "" + test.getCycle();

            // Both keys are written when either one is missing. For test id 7, cycle 2 and variant
            // index 1, both entries get Integer 1.
            if ((attributeStore.getAttribute(Attribute.PARTICIPATION, attributeKey) == null) ||
                    (attributeStore.getAttribute(Attribute.PARTICIPATION, variantAttributeKey) == null)) {
                Logger.verboseAlways(TAG, STRINGS[63] + attributeKey + STRINGS[61] + variantAttributeKey + STRINGS[62] + String.valueOf(test.getVariantIndex()));
                // These writes use PARTICIPATION, which setCustomAttributesFor does not
                // re-evaluate, so they cannot start a new update cycle.
                setCustomAttribute(Attribute.PARTICIPATION, attributeKey, new Integer(test.getVariantIndex()));
                setCustomAttribute(Attribute.PARTICIPATION, variantAttributeKey, new Integer(test.getVariantIndex()));
                if (EventRecord.debugFlag) {
                    Logger.verboseAlways(TAG, STRINGS[60]);
                }
            } else {
                Logger.verboseAlways(TAG, STRINGS[60]);
            }
        }
    }

    /**
     * <p> Given a test ID, returns that test from the current session, or from the snapshot's session if there is
     * no current session; null if neither has a test list.</p>
     */
    private Enrollment findTest(long testId) {
        // The manager's session is used first and the snapshot's session only when it has none.
        Session session = experimentManager.getSession();


        if (session == null) {
            session = getCurrentSnapshot().getSession();
            if (session == null) {
                return null;
            }
        }

        TestSource testSource = session.getTestSource();
        if (!(testSource instanceof TestList)) {
            return null;
        }

        TestList list = (TestList) testSource;

        return list.getTest(testId);
    }

    /**
     * Records that a test has been run.
     * <p> A test already recorded only notifies the run listeners again.</p>
     */
    public void setEnrolled(long testId) {
        if (isShutdown) {
            DebugLog.log(STRINGS[16] + testId);
            return;
        }

        DebugLog.log(STRINGS[17] + testId);

        // The add and the test for an earlier record happen in one locked block, so two threads
        // cannot both treat the same id as new.
        synchronized (this) {
            if (!activeIds.add(testId)) {
                DebugLog.trace(STRINGS[20], Long.valueOf(testId));
                if (getActiveIds().contains(testId)) {
                    DebugLog.trace(STRINGS[18], Long.valueOf(testId));

                    notifyRunListeners(Long.valueOf(testId), false);
                }

                return;
            }
        }

        try {

            // and only one thread may edit the test list at once
            synchronized (this) {
                // The metrics run is recorded even when the manager does not list the test as
                // active.
                metrics.recordTestRun(testId);

                // only add to active if tests is active
                if (getActiveIds().contains(testId)) {
                    DebugLog.trace(STRINGS[19], Long.valueOf(testId));

                    eventLog.recordEnrollment(buildTestSnapshot(testId));

                    Enrollment test = findTest(testId);

                    boolean hasParticipated = false;
                    if (test != null) {
                        // Without a test in the list, participation is not recorded and listeners
                        // get false.
                        hasParticipated = enrollmentTracker.recordParticipation(testId, test.getVariantIndex());
                    }

                    notifyRunListeners(Long.valueOf(testId), hasParticipated);

                    // log the test activity
                    recordEnrollment(testId);
                }


                resultUploader.markDirty();
            }
        } finally {
            // The read is reported in every case past the shutdown check, after the locks are
            // released.
            notifyValueRead(testId);
        }

    }

    /**
     * Store a metric for this user.
     *
     * <p> Does nothing if this store is shutdown.</p>
     *
     * @param key   name of metric
     * @param value value of metric
     */
    public void trackMetric(final String key, final double value) {
        // The value is stored as the metric and also sent as an event attribute, so the event log
        // and the listeners see the same number.
        if (this.isShutdown) {
            return;
        }

        synchronized (this) {
            metrics.setMetric(key, value);

            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[30], value);
            eventLog.recordEvent(key, EventType.METRIC, attributes);
            notifyListeners(key, EventType.METRIC, attributes);

            resultUploader.markDirty();
        }
    }

    /**
     * Sets the metric to 1.0 and records the event with no attributes.
     */
    public void trackMetricOnce(final String key) {
        if (this.isShutdown) {
            return;
        }

        synchronized (this) {
            metrics.setMetric(key, 1.0);

            Map<String, Object> attributes = new HashMap<String, Object>();
            eventLog.recordEvent(key, EventType.METRIC, attributes);
            notifyListeners(key, EventType.METRIC, attributes);

            resultUploader.markDirty();
        }
    }

    /**
     * Store an event for this user.
     *
     * <p> This method is thread-safe.</p>
     *
     * @param key    event name
     * @param type   type of event
     * @param values event data
     * @throws NullPointerException if the event name is null
     */
    public void sendEvent(final String key,
                          final EventType type,
                          final Map<String, Object> values) {
        if(this.isShutdown) {
            return;
        }

        // Logged before the null check, so a null key is traced with a placeholder and then
        // rejected.
        if (MethodTracer.current!=null) {
            MethodTracer.log(STRINGS[31] + type + STRINGS[34] + (null==key ? STRINGS[32] : key) + "");
        }

        if (null == key) {
            throw new NullPointerException(STRINGS[33]);
        }

        // Listeners are told before the lock is taken and before the event is recorded.
        notifyListeners(key, type, values);

        synchronized (this) {
            // INTERNAL and SYSTEM events are recorded but set no metric; other types set a metric
            // of 1 named by the type's prefix plus the derived event key.
            if ((type != EventType.INTERNAL) && (type != EventType.SYSTEM)) {
                metrics.setMetric(type.getV3Prefix() + buildEventKey(key, type, values), 1.);
            }
            eventLog.recordEvent(key, type, values);
            resultUploader.markDirty();
        }
    }

    /**
     * For TRANSACTION and ORDER the key is built from entries of the values map, which must then
     * be non-null, with separators added only after a non-empty part. All other types return the
     * event name unchanged.
     */
    private static String buildEventKey(final String event, final EventType type,
                                         final Map<String, Object> values) {
        final boolean debug = EventRecord.debugFlag;
        if(type == EventType.TRANSACTION || type == EventType.ORDER) {
            String metric = "";

            if (values.containsKey(STRINGS[49])) {
                metric += values.get(STRINGS[50]);
            }

            boolean checkSecondStatus = true;
            if (STRINGS[46].equals(values.get(STRINGS[52]))) {
                checkSecondStatus = false;
                if (values.containsKey(STRINGS[44])) {
                    if (metric.length() > 0) {
                        metric += STRINGS[54];
                    }
                    metric += values.get(STRINGS[55]);
                    checkSecondStatus = debug;
                }
            }
            if (checkSecondStatus && STRINGS[51].equals(values.get(STRINGS[53]))) {
                if (values.containsKey(STRINGS[59])) {
                    if (metric.length() > 0) {
                        metric += STRINGS[56];
                    }
                    metric += values.get(STRINGS[57]);
                }
            }

            // Without this entry the key is just the parts collected so far, possibly empty.
            if (!values.containsKey(STRINGS[58])) {
                return metric;
            }
            if (metric.length() > 0) {
                metric += STRINGS[47] + values.get(STRINGS[48]) + "";
                if (!debug) {
                    return metric;
                }
            }

            metric += values.get(STRINGS[45]);
            return metric;
        }

        return event;
    }

    /**
     * Store attributes for this user in the event log.
     *
     * <p> This method is thread-safe.</p>
     *
     * @param location where to set attributes
     * @param data     attributes to store
     */
    public void setAttributes(final String location, final Map<String, Object> data) {
        if(this.isShutdown) {
            return;
        }

        synchronized (this) {
            eventLog.recordAttributes(location, data);

            resultUploader.markDirty();
        }
    }

    /**
     * Track a custom event for the current user.
     *
     * <p/> This method is thread-safe. </p>
     *
     * @param event name of the event to track
     */
    public void trackEvent(final String event) {
        // Listeners are told before the lock, then the metric is set to 1 and the event recorded
        // with an empty map.
        if(this.isShutdown) {
            return;
        }

        Map<String, Object> emptyMap = new HashMap<String, Object>();
        notifyListeners(event, EventType.METRIC, emptyMap);

        synchronized (this) {
            metrics.setMetric(event, 1.);
            eventLog.recordEvent(event, EventType.METRIC, emptyMap);

            resultUploader.markDirty();
        }
    }

    /**
     * Track a cumulative metric.
     *
     * <p/> This method is thread-safe. </p>
     *
     * @param name  name of metric to store
     * @param value increment by this amount
     */
    public void addMetric(String name, double value) {
        if(this.isShutdown) {
            return;
        }

        synchronized (this) {
            metrics.addMetric(name, value);

            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[43], value);
            eventLog.recordEvent(name, EventType.METRIC, attributes);
            notifyListeners(name, EventType.METRIC, attributes);

            resultUploader.markDirty();
        }
    }

    /**
     * Send any queued results to the server now.
     */
    public void sendPendingResults() {
        if(this.isShutdown) {
            return;
        }

        // resolve the current state of the application
        Session session;
        StateUpdate metrics;
        Map<String, Object> attributes;
        Map<String, Object> reserved;
        long sentVersion;
        List events;
        List testedTests;
        synchronized (this) {
            session = experimentManager.getSession();
            if (session == null) {
                Logger.info(TAG, STRINGS[69]);
                return;
            }

            metrics = this.metrics.getStateUpdate();
            attributes = attributeStore.getAll();
            reserved = attributeStore.getAttributes();
            sentVersion = this.metrics.getSentVersion();
            events = this.eventLog.getPendingEvents();

            TestSource source = session.getTestSource();
            testedTests = source.getTestedTests();

            // With nothing tested there is nothing to post, so the call logs and returns.
            if (null == testedTests || testedTests.size() == 0) {
                Logger.info(TAG, STRINGS[70]);
                return;
            }
        }

        HttpURLConnection connection =
                resultUploader.postResults(testedTests,
                                         session,
                                         metrics,
                                         attributes, reserved,
                                         sentVersion, events,
                                         getCurrentSnapshot());
        // Only a non-null connection marks the metrics version and the events as sent; otherwise
        // they remain pending for a later attempt.
        if (connection != null) {
            this.metrics.markSent(metrics);
            eventLog.onEventsSent(events, connection);
        }
    }

    /**
     * Shuts this store down.
     */
    public synchronized void shutdown() {
        this.isShutdown = true;

        this.eventLog.shutdown();

        this.metrics.shutdown();

        resultUploader.shutdown();
    }


    /**
     * Returns a new empty list after shutdown or without a snapshot, so callers need not handle
     * null.
     */
    public synchronized List<EventBundle> getEnrolledTests() {
        if (this.isShutdown) {
            return new ArrayList<EventBundle>();
        }

        ExperimentSnapshot snapshot = experimentManager.getSnapshot();

        if (snapshot == null) {
            return new ArrayList<EventBundle>();
        }

        return snapshot.getEnrolledTests();
    }

    public synchronized Session getSession() {
        return experimentManager.getSession();
    }

    // Attributes


    /**
     * Store custom attributes for this user.
     *
     * <p> This method is thread-safe.</p>
     *
     * @param values custom attributes to store
     */
    public synchronized void setCustomAttributes(Map<String, Object> values) {
        setCustomAttributesFor(Attribute.CUSTOM, values);
    }

    /**
     * A change to any kind but PARTICIPATION triggers a re-evaluation through
     * notifyAttributeChanged; unchanged data or participation data triggers nothing.
     */
    public synchronized void setCustomAttributesFor(final Attribute kind,
                                                    final Map<String, Object> attributes) {
        if (this.isShutdown) {
            return;
        }

        boolean changed = attributeStore.setAttributes(kind, attributes);

        if (!changed || kind == Attribute.PARTICIPATION) {
            return;
        }
        notifyAttributeChanged(STRINGS[37]);
    }

    public synchronized void setCustomAttribute(final Attribute kind,
                                                final String attribute,
                                                final Object value) {
        // The single pair is wrapped in a map so it follows the same change check.
        this.setCustomAttributesFor(kind, new SingleAttributeMap(this, attribute, value));
    }

    /**
     * Clear an attribute group.
     *
     * <p> This method is thread-safe.</p>
     *
     * @param kind part of attribute to clear
     */
    public synchronized void clearAttribute(Attribute kind) {
        clearAttributes(Arrays.asList(new Attribute[]{kind}));
    }

    /**
     * Notifies a change after clearing, even if the groups were already empty.
     */
    public synchronized void clearAttributes(List<Attribute> keys) {
        boolean debug = EventRecord.debugFlag;

        if (this.isShutdown) {
            return;
        }

        for (Attribute location : keys) {
            attributeStore.clear(location);
            if (debug) {
                break;
            }
        }

        notifyAttributeChanged(STRINGS[38]);
    }

    /**
     * Re-evaluates only when the session holds a TestList. The empty maps change no attributes, so
     * the manager update runs with a ChangeTask for the location as its callback.
     */
    private synchronized void notifyAttributeChanged(String location) {
        Session session = experimentManager.getSession();
        if (session == null) {
            return;
        }

        TestSource source = session.getTestSource();
        if (!(source instanceof TestList)) {
            return;
        }

        Map<String, Object> data = Collections.emptyMap();
        Map<String, Object> reserved = Collections.<String, Object>emptyMap();
        updateAttributes(data, reserved, new ChangeTask(this, location));
    }


    /**
     * Every active enrollment in the snapshot gets an unenroll callback with
     * CUSTOMER_USER_ID_CHANGED.
     */
    private void unenrollAll(final ExperimentSnapshot snapshot) {
        boolean debug = EventRecord.debugFlag;

        if (null == snapshot) {
            return;
        }

        for (Enrollment test : snapshot.getEnrollments(snapshot.getActiveIds())) {
            notifyUnenrolled(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (debug) {
                break;
            }
        }
    }


    /**
     * Each difference found by the comparison is reported to an EnrollmentCallback bound to this
     * store; setUserId passes null as the previous snapshot.
     */
    void swapSnapshots(final ExperimentSnapshot previous, final ExperimentSnapshot current) {
        ExperimentSnapshot.compare(previous, current, new EnrollmentCallback(this));
    }

    /**
     * Runs updateAttributes with a callback that does nothing further.
     */
    private synchronized void applyAttributes(final Map<String, Object> data, final Map<String, Object> reserved) {
        updateAttributes(data, reserved, new NoOpTask(this));
    }

    /**
     * The bitwise OR makes both setAttributes calls run: custom unchanged and reserved changed
     * still give updated true. The manager then re-evaluates and reports through ApplyStateTask.
     */
    private synchronized void updateAttributes(final Map<String, Object> custom,
                                               final Map<String, Object> reserved,
                                               final PollTask callback) {
        boolean customChanged = this.attributeStore.setAttributes(Attribute.CUSTOM, custom);

        boolean updated = customChanged | this.attributeStore.setAttributes(Attribute.RESERVED,
                                                                    reserved);

        StateUpdate metrics = this.metrics.getStateUpdate();

        experimentManager.update(metrics, this.enrolledIds,
                                      buildStatusInfo(), new ApplyStateTask(this,
                                                                                    updated,
                                                                                    metrics,
                                                                                    callback));
    }

    /**
     * Refreshes the tracker from the snapshot and re-records the active tests for a new list. An
     * upload is requested when the update is newer than the last sent version, such as 5 against
     * 4, or when events are pending.
     */
    synchronized void applyState(boolean isNewTestList, StateUpdate update) {
        boolean debug = EventRecord.debugFlag;
        Logger.debug(TAG, STRINGS[35]);
        ExperimentSnapshot snapshot = getCurrentSnapshot();
        if (null != snapshot) {
            this.enrollmentTracker.update(snapshot);
        }


        //Update analytics testList
        if(isNewTestList) {
            List<TimedEntry> timedEntries = new LinkedList<TimedEntry>();
            for (Long id : getActiveIds()) {
                timedEntries.add(buildTestSnapshot(id.longValue()));
                if (debug) {
                    break;
                }
            }
            this.eventLog.recordActiveTests(getActiveIds(), timedEntries);
        }
        if (update.getVersion() > metrics.getSentVersion() || eventLog.hasPendingEvents()) {
            resultUploader.requestUpload();
        }
    }

    /**
     * Returns the manager's active test ids, a different set from the activeIds field.
     */
    final synchronized Set<Long> getActiveIds() {
        return experimentManager.getActiveTestIds();
    }

    public synchronized ValueSource getConfigProvider() {
        return configProvider;
    }

    /**
     * An equal id changes nothing. Otherwise the old user's tests are unenrolled using the old
     * snapshot, the id is propagated, the user attribute groups are cleared, which re-evaluates,
     * and the new snapshot is reported against null.
     */
    public synchronized void setUserId(String userId) {
        // ignore resets
        if (MapUtil.isEqual(this.userId, userId)) {
            return;
        }

        // tests of the previous user are left
        unenrollAll(experimentManager.getSnapshot());

        this.userId = userId;

        this.eventLog.setUserId(userId);

        experimentManager.setUserId(userId);

        clearAttributes(Arrays.asList(new Attribute[]{Attribute.CUSTOM, Attribute.USER_PROPERTIES,
                                                      Attribute.USER_GROUPS, Attribute.USER_SEGMENTS,
                                                      Attribute.USER_TRAITS}));

        swapSnapshots(null, experimentManager.getSnapshot());
    }

    /**
     * Read without the lock, so a concurrent setUserId may not be seen at once.
     */
    public String getUserId() {
        return this.userId;
    }

    public String getCustomerUserId() {
        return this.customerUserId;
    }

    /**
     * Takes effect for the next notifyRunListeners, which reads the field under the same lock.
     */
    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        this.testRunListener = listener;
    }

    public synchronized void setEnrollmentChangedListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.enrollmentChangedListener = listener;
    }

    public synchronized void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public synchronized void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    /**
     * Read-only view of the attribute store's attribute map.
     */
    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributeStore.getAttributes());
    }

    public synchronized Map<String, Object> getCustomAttributes() {
        return attributeStore.getCustomAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeGroup location) {
        return attributeStore.getGroupAttributes(location);
    }

    public synchronized Map<String, Object> getAttributeValues(Attribute name) {
        return attributeStore.getAttributesFor(name);
    }

    public synchronized ExperimentSnapshot getCurrentSnapshot() {
        return experimentManager.getSnapshot();
    }

    /**
     * Read-only view of the flag store's flags.
     */
    public synchronized Map<String, Boolean> getEnrollmentFlags() {
        return Collections.unmodifiableMap(flagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getGroups() {
        return Collections.unmodifiableMap(settingsManager.getExperiments());
    }

    /**
     * Read-only view of the history store's events.
     */
    public synchronized List<Map<String, Object>> getEvents() {
        return Collections.unmodifiableList(historyStore.getEvents());
    }

    /**
     * The state that targeting conditions are evaluated against.
     */
    public SessionState currentSession() {
        // Returned without the lock; the field is set once in the constructor.
        return sessionState;
    }

    /**
     * Keeps the execution data that the preview server sent, the latest in place of the one before.
     */
    public synchronized void store(ExecutionData data) {
        this.executionData = data;
    }

    /**
     * Re-evaluates the tests and sends what is pending.
     */
    public void flushAll() {
        // Re-evaluation runs first, then the send task is submitted, so the upload reflects the
        // refreshed state.
        refreshTests();
        flushTasks();
    }

    /**
     * A copy, so later enrollment changes do not show through to the caller.
     */
    public synchronized Set<Long> getTargetingIds() {
        return Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
    }

    /**
     * Empty map when no session is stored.
     */
    public synchronized Map<String, Object> getSessionAttributes() {
        Session session = stateStore.getSession();
        if (session == null) {
            return Collections.emptyMap();
        }
        return session.getSettings();
    }

    /**
     * @return the running values by name, each replaced by the scope's own value where it has one
     */
    public synchronized Map<String, Object> getEntries(Scope scope) {
        Map<String, Object> entries = new HashMap<String, Object>();
        ExperimentSnapshot snapshot = getCurrentSnapshot();
        if (snapshot == null) {
            return entries;
        }
        // A non-null string from the scope replaces the running value for that key; otherwise the
        // value's own value is used.
        for (Map.Entry<String, ExperimentValue> entry : snapshot.getRunningValues().entrySet()) {
            String scoped = scope.resolve(entry.getKey());
            entries.put(entry.getKey(), scoped != null ? scoped : entry.getValue().getValue());
        }
        return entries;
    }

    public static Map<String, Object> getAttributeFrom(AttributeStore attributeStore, Attribute attribute) {
        return attributeStore.getAttributesFor(attribute);
    }

    /**
     * Does nothing unless both reflective methods exist and the store is enabled. It passes the
     * current test's name, variant and combined name to the map method, then the names of every
     * participated test to the array method. Failures of either call are logged, not thrown.
     */
    public synchronized void setCustomTest(Enrollment test) {
        boolean debug = EventRecord.debugFlag;
        if (mapMethod == null || arrayMethod == null || !isEnabled) {
            return;
        }

        try {
            String key = STRINGS[26];

            String experimentName = test.getTestName();
            String variantName = test.getVariantName();

            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(STRINGS[21], test.getTestName());
            attributes.put(STRINGS[23], test.getVariantName());
            attributes.put(STRINGS[22], experimentName + "" + variantName);

            mapMethod.invoke(null, key, attributes);

            // getTestInfoMap is synchronized too, which works here because the lock is re-entrant.
            Map<String, ApptimizeTestInfo> testInfoMap = getTestInfoMap();
            List<String> experimentVariantNames = new ArrayList<String>();
            for (String testName : testInfoMap.keySet()) {
                ApptimizeTestInfo testInfo = testInfoMap.get(testName);
                if (testInfo.userHasParticipated()) {
                    experimentVariantNames.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                }
                if (debug) {
                    break;
                }
            }

            arrayMethod.invoke(null, key, experimentVariantNames.toArray(new String[experimentVariantNames.size()]));

        } catch (IllegalAccessException e) {
            Logger.errorAlways(TAG, STRINGS[24]);
        } catch (InvocationTargetException e) {
            Logger.errorAlways(TAG, STRINGS[25]);
        }
    }

}
