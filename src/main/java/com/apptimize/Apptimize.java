/*
 * Public entry point of the SDK: every call is turned into a task for the Dispatcher, either an
 * anonymous CoreCall or a task or value class of its own. setup stores the app key and options,
 * then queues the init task that builds the core, so calls queued after it run against that core.
 * CoreCall tasks reach the core only when canRun passes; otherwise they do nothing. Listeners are
 * held in static fields as well as handed to a running core, so a store built later by setup can
 * pick them up.
 */
package com.apptimize;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The static facade an app calls. Each public call becomes a task or a value supplier that runs on the
 * SDK's dispatcher and reaches the core that setup builds.
 */
public final class Apptimize {
    /**
     * Simple class name, used as the log tag and as the call name that every CoreCall passes to
     * canRun.
     */
    static final String logTag = Apptimize.class.getSimpleName();

    /**
     * Null until setup's init work builds it; volatile so a core published on one thread is seen
     * by the dispatcher thread that reads it in canRun.
     */
    static volatile ApptimizeCore core;
    /**
     * May stay null, in which case canRun skips no call for the guard's sake.
     */
    static volatile ConfigCache callGuard;
    static final SetupConfigStore configStore = new SetupConfigStore();
    /**
     * A one-shot latch with a count of 1: once counted down it stays open for every later wait.
     */
    static final CountDownLatch metaDataLatch = new CountDownLatch(1);

    static int level;
    static int flowFlag;
    static int branchFlag;

    // listeners given before or after setup; the store is built with them
    static OnExperimentRunListener experimentRunListener;
    static OnTestRunListener testRunListener;
    static OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Copy-on-write, so removeOnExperimentsProcessedListener may remove from the caller's thread
     * while another thread iterates the list.
     */
    static final List<OnExperimentsProcessedListener> processedListeners =
            new CopyOnWriteArrayList<OnExperimentsProcessedListener>();

    // setup's arguments, read by InitRunnable
    static String appKey;
    // this process's messaging with the SDK's other processes, built by InitRunnable
    static volatile MessageCoordinator controller;

    private Apptimize() {
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED
    }

    /**
     * Same as the full setup with default ApptimizeOptions and, through the next overload, an
     * empty Properties.
     */
    public static void setup(final Context context, final String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    public static void setup(final Context context, final String appKey, final ApptimizeOptions options) {
        setup(context, appKey, options, new Properties());
    }

    /**
     * Starts the SDK; the properties configure it (they are checked, and setup stops on one it does not know).
     */
    public static void setup(final Context context, final String appKey, final ApptimizeOptions options,
                             final Properties properties) {
        // Stored before the init task is queued, because that task reads appKey when it runs.
        Apptimize.appKey = appKey;
        // The options are kept in the config store, which getConfig later reads for every overload
        // that takes no options.
        configStore.set(new SetupConfig(options, true));
        // Passes the application context, so the queued task holds the app-wide context rather
        // than an Activity that may be given here.
        Dispatcher.dispatch(new InitTask(properties, context.getApplicationContext()));
    }

    public static void setLogLevel(final ApptimizeOptions.LogLevel logLevel) {
        Logger.setLevel(logLevel);
    }

    /**
     * Runs the variant method of the test that this user is enrolled in, else baseline(); a RuntimeException
     * that the test's code throws reaches the caller.
     */
    public static void runTest(final String testName, final ApptimizeTest test) {
        // Uses the options setup stored, read through getConfig, which waits for a task on the
        // dispatcher.
        runTest(testName, test, getConfig().getOptions());
    }

    public static void runTest(final String testName, final ApptimizeTest test, final ApptimizeOptions options) {
        // The value carries the test's RuntimeException out of wherever the test ran; null means
        // it finished without one, and a non-null one is thrown here on the calling thread.
        final RuntimeException error = new TestErrorValue(test, testName, options).getValue();
        if (error != null) {
            throw error;
        }
    }

    /**
     * Runs the named variant method of a code-block test, whatever variant this user is in, and records the run
     * when the test is running; a RuntimeException that the method throws reaches the caller.
     */
    public static void runTestByName(final String testName, final ApptimizeTest test, final String methodName) {
        // The anonymous task can only capture a final variable, so the exception returned by the
        // core is handed back through this holder; it stays null when canRun refuses the call.
        final AtomicReference<RuntimeException> error = new AtomicReference<RuntimeException>();
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                error.set(core.runTestByName(test, testName, methodName));
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
    }

    public static String getString(final String name, final String defaultValue) {
        // Like every overload here that takes no options, this one uses the options stored by
        // setup.
        return getString(name, defaultValue, getConfig().getOptions());
    }

    public static String getString(final String name, final String defaultValue, final ApptimizeOptions options) {
        return new StringVariableValue(defaultValue, name, options).getValue();
    }

    public static int getInt(final String name, final int defaultValue) {
        return getInt(name, defaultValue, getConfig().getOptions());
    }

    public static int getInt(final String name, final int defaultValue, final ApptimizeOptions options) {
        return new IntVariableFetcher(defaultValue, name, options).getValue();
    }

    public static double getDouble(final String name, final double defaultValue) {
        return getDouble(name, defaultValue, getConfig().getOptions());
    }

    public static double getDouble(final String name, final double defaultValue, final ApptimizeOptions options) {
        return new DoubleValue(defaultValue, name, options).getValue();
    }

    public static boolean isFeatureFlagOn(final String name) {
        return isFeatureFlagOn(name, getConfig().getOptions());
    }

    public static boolean isFeatureFlagOn(final String name, final ApptimizeOptions options) {
        return new BooleanVariableFetcher(name, options).getValue();
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return getTestInfo(getConfig().getOptions());
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo(final ApptimizeOptions options) {
        return new TestInfoMapValue(options).getValue();
    }

    public static Map<Long, Map<String, Object>> getExperiments() {
        return getExperiments(getConfig().getOptions());
    }

    public static Map<Long, Map<String, Object>> getExperiments(final ApptimizeOptions options) {
        return new TestMapValue(options).getValue();
    }

    /**
     * Takes no options: the value class reads the user id on its own.
     */
    public static String getCustomerUserId() {
        return new CustomerUserIdValue().getValue();
    }

    public static String getDeviceId() {
        return new DeviceIdValue().getValue();
    }

    public static String getAppKey() {
        return new AppKeyValue().getValue();
    }

    public static void setCustomerUserId(final String userId) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                // Queued like every CoreCall, so it runs after the work setup queued before it and
                // is dropped when canRun fails.
                core.setUserIdentifier(userId);
            }
        });
    }

    public static void setUserAttribute(final String name, final Object value) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                // A single value always goes into the CUSTOM group; the overload of
                // setUserAttributes with a group reaches the others.
                core.setAttribute(Attribute.CUSTOM, name, value);
            }
        });
    }

    /**
     * Sets the given attributes of this user, beside those set before; a null value removes its attribute.
     */
    public static void setUserAttributes(final Map<String, Object> attributes) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.setCustomAttributes(attributes);
            }
        });
    }

    /**
     * Sets attributes of one group of this user's attributes, beside those set before; a null value removes its
     * attribute.
     */
    public static void setUserAttributes(final Attribute group, final Map<String, Object> attributes) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.setAttributes(group, attributes);
            }
        });
    }

    public static void clearUserAttributes() {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                // Clears only the CUSTOM group; attributes set in other groups through
                // setUserAttributes(group, attributes) stay.
                core.clearAttributes(Attribute.CUSTOM);
            }
        });
    }

    public static Map<String, Object> getUserAttributes() {
        // When the task does not reach the core the holder stays unset, so the caller gets null
        // rather than an empty map.
        final AtomicReference<Map<String, Object>> returnValue = new AtomicReference<Map<String, Object>>();
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                returnValue.set(core.getAttributes(Attribute.CUSTOM));
            }
        });
        return returnValue.get();
    }

    public static void track(final String eventName, final double value) {
        // The valued form goes through its own task class, while the form without a value and the
        // typed form use CoreCall.
        Dispatcher.dispatch(new TrackValueTask(eventName, value));
    }

    /**
     * Tracks an event with no value for this user.
     */
    public static void track(final String eventName) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.trackEvent(eventName);
            }
        });
    }

    /**
     * Tracks an event of the given type with its attributes for this user.
     */
    public static void track(final String eventName, final EventType type, final Map<String, Object> attributes) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.trackEvent(eventName, type, attributes);
            }
        });
    }

    public static void trackMetric(final String metricName, final double value) {
        Dispatcher.dispatch(new MetricTaskHost(metricName, value));
    }

    /**
     * Sets a metric of this user to 1.
     */
    public static void trackMetric(final String metricName) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                // Goes to the experiment store rather than the core itself, through
                // trackMetricOnce.
                core.getExperimentStore().trackMetricOnce(metricName);
            }
        });
    }

    public static void forceVariant(final long variantId) {
        Dispatcher.dispatch(new MarkVariantTask(variantId));
    }

    /**
     * Drops a variant that forceVariant forced for this user.
     */
    public static void removeForcedVariant(final long variantId) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.getExperimentStore().removeEnrolledId(variantId);
            }
        });
    }

    /**
     * Drops every variant that forceVariant forced for this user.
     */
    public static void clearForcedVariants() {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.getExperimentStore().clearEnrolledIds();
            }
        });
    }

    /**
     * Records a run of the test of the given id for this user; when the test is one this user is in, the run
     * reaches the event log and the run listeners.
     */
    public static void markTestRun(final long testId) {
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                // Delegates to the store's setEnrolled with the id; the store decides whether this
                // user is in that test.
                core.getExperimentStore().setEnrolled(testId);
            }
        });
    }

    public static void refresh() {
        Dispatcher.dispatch(new RefreshHost());
    }

    public static void setOnExperimentRunListener(final OnExperimentRunListener listener) {
        Dispatcher.dispatch(new ExperimentRunListenerHost(listener));
    }

    public static void addOnExperimentsProcessedListener(final OnExperimentsProcessedListener listener) {
        Dispatcher.dispatch(new AddProcessedListenerTask(listener));
    }

    public static void removeOnExperimentsProcessedListener(final OnExperimentsProcessedListener listener) {
        // Taken out of the static list at once on the caller's thread, so a store built later does
        // not receive it, and out of a running core through the dispatcher.
        processedListeners.remove(listener);
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.removeExperimentsListener(listener);
            }
        });
    }

    public static void setOnTestRunListener(final OnTestRunListener listener) {
        // Kept in the static field for a store that setup builds later, and also added to the core
        // when one already runs.
        testRunListener = listener;
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.addTestRunListener(listener);
            }
        });
    }

    public static void setOnTestEnrollmentChangedListener(final OnTestEnrollmentChangedListener listener) {
        // Same two-step pattern as setOnTestRunListener: the field for a later store, the queued
        // call for the running core.
        enrollmentListener = listener;
        Dispatcher.dispatch(new CoreCall() {
            @Override
            void call(final ApptimizeCore core) {
                core.addEnrollmentListener(listener);
            }
        });
    }

    static MessageCoordinator getController() {
        return controller;
    }

    static SetupConfig getConfig() {
        // Runs GetConfigTask through runSynchronously and then reads what it put in the holder;
        // the raw holder is cast to SetupConfig on the way out.
        final AtomicReference returnValue = new AtomicReference();
        Dispatcher.runSynchronously(new GetConfigTask(returnValue));
        return (SetupConfig) returnValue.get();
    }

    /**
     * True when a call may reach the core: the guard does not skip it and setup has built the core.
     */
    static boolean canRun(final String call) {
        // The guard is asked first, at VERBOSE level with the call's name; a call it skips returns
        // false without any warning.
        if (callGuard != null && callGuard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, logTag, call)) {
            return false;
        }
        // A null core means setup's init work has not built one yet; this case always logs a
        // warning, whatever the log level.
        if (core == null) {
            Logger.warningAlways(logTag, call);
            return false;
        }
        return true;
    }

    /**
     * A call that no task class carries: it runs on the dispatcher, after the work setup queued, when it may
     * reach the core.
     */
    private abstract static class CoreCall extends ApptimizeTask {
        abstract void call(ApptimizeCore core);

        @Override
        public void run() {
            // Every CoreCall passes logTag as its call name, so skips and early calls are logged
            // under the class name rather than the public method's.
            if (canRun(logTag)) {
                call(core);
            }
        }
    }

    // waits, as the options say, for the metadata that setup fetches
    private static void waitForMetaData(final ApptimizeOptions options, final SyncReason reason) {
        // The caller's thread goes through runSynchronously, so it waits here for as long as the
        // host task waits for the metadata.
        Dispatcher.runSynchronously(new MetaDataWaitHost(options, reason));
    }

    /**
     * Package-level entry to the private wait, for the value and task classes that read tests and
     * variables.
     */
    static void callWaitForMetaData(final ApptimizeOptions options, final SyncReason reason) {
        waitForMetaData(options, reason);
    }

    static void logError(final String message) {
        Logger.errorAlways(logTag, message);
    }

    /**
     * Turning logging on always means VERBOSE, the most detailed level, whatever level was set
     * before.
     */
    static void onLoggingEnabled() {
        Logger.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }
}
