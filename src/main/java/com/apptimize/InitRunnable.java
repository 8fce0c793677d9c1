/*
 * Reads the Apptimize statics it needs (config store, app key, listeners), builds every part in
 * dependency order and publishes shared state as it goes: the guard first, then the controller,
 * then the core. Invalid properties stop it before anything is torn down or built, after it marks
 * setup disabled. The background executor, the ActivityMonitor and the two database providers are
 * shared among the parts, and the new store is refreshed last, once the core is published and
 * started.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import org.json.JSONObject;

/**
 * Setup's work on the dispatcher: checks the app's properties, builds the session, the guard, the stores,
 * the experiment store, the preview channel, the app-state and Activity watchers and the messaging with the
 * SDK's other processes, then the core, which it starts and hands to the facade.
 */
final class InitRunnable extends ApptimizeTask {
    /**
     * Supplies the context and the properties, and is handed to the store twice.
     */
    final InitTask owner;

    InitRunnable(final InitTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        final Context context = this.owner.context;
        final Properties properties = this.owner.configurableProperties;
        // Options from the current setup config; they feed the device name, the core and any
        // disabled config stored below.
        final ApptimizeOptions options = Apptimize.configStore.getConfig().getOptions();
        final String appKey = Apptimize.appKey;

        // the server the properties name; without one the hidden default, blank here: requests take their error branch
        final String serverUrl;
        try {
            ApptimizeCore.validateProperties(properties);
            final String namedServer = ApptimizeCore.getServerUrl(properties);
            serverUrl = namedServer != null ? namedServer : "";
        } catch (final InvalidPropertyException e) {
            Logger.errorAlways(Apptimize.logTag, e.getMessage());
            Apptimize.configStore.set(new SetupConfig(options, false));
            // Returns before stopRunning, so an SDK from an earlier setup keeps running when the
            // new properties are invalid.
            return;
        }
        // a setup after an earlier one: that SDK stops first, its records and state stored
        StoreLifecycle.stopRunning();

        // A fresh session state for each setup, shared by nearly every part built below.
        final SessionState sessionState = new SessionFactory().getValue();
        final ConfigCache guard = new ConfigCache(context, sessionState, false, true);
        guard.reportState(sessionState);
        // Published before the core, so tasks that consult Apptimize.callGuard use this guard from
        // here on.
        Apptimize.callGuard = guard;
        // An absent enabled flag counts as on: with the guard allowing, null gives true, and only
        // an explicit false gives false.
        final boolean enabled = guard.isAllowed() && !Boolean.FALSE.equals(ApptimizeCore.getEnabledFlag(properties));

        final String deviceId = AppUtils.getStoredId(context, sessionState);
        final String userId = AppUtils.getStoredUserId(context);

        // Both providers open lazily on the shared background executor; the primary backs the
        // state store and settings, the secondary the store's context, and the core gets both.
        final DatabaseProvider primary = new LazyDatabaseProvider(context, DatabaseType.PRIMARY, BackgroundExecutor.executor);
        final DatabaseProvider secondary = new LazyDatabaseProvider(context, DatabaseType.SECONDARY, BackgroundExecutor.executor);
        final StateStore stateStore = new StateStore(primary, sessionState);
        final ApiConnector connector = new ApiConnector(stateStore, new Random(),
                new NamePair(AppUtils.getDeviceName(options, deviceId), AppUtils.getDeviceModelName()),
                appKey, sessionState, new ConnectivityMonitor(context));
        // One ActivityMonitor is shared by the settings manager, the view watchers, the window
        // hook and the image loader.
        final ActivityMonitor activityMonitor = new ActivityMonitor();
        final SettingsManager settingsManager = new SettingsManager(primary, sessionState, connector, activityMonitor,
                BackgroundExecutor.executor);
        // the store's config, the root that the tests are walked under: no conditions, the blank name and
        // description that ExperimentConfig.fromJson gives when they are absent, and the SDK's options
        final ExperimentConfig config = new ExperimentConfig("", "", AnyRules.DEFAULT, AllRules.DEFAULT,
                new ArrayList<Segment>(), sessionState.getConfiguration());

        // The processed listeners are copied, so ones added to Apptimize later do not reach this
        // store.
        final ExperimentStore store = new ExperimentStore(stateStore,
                new ApptimizeContext(secondary, enabled),
                new HistoryStore(), new MetricsStore(), new AttributeStore(), new FlagStore(), settingsManager,
                new EnrollmentTracker(),
                Apptimize.experimentRunListener, Apptimize.testRunListener, Apptimize.enrollmentListener,
                new ArrayList<Apptimize.OnExperimentsProcessedListener>(Apptimize.processedListeners),
                new ConfigSourceAdapter(config), appKey, deviceId, userId,
                new HashMap<String, Object>(), new HashMap<String, Object>(), this.owner, this.owner,
                settingsManager, new ResultUploader(connector), context, sessionState, config,
                ApptimizeCore.isDebugMode(properties), enabled);
        store.addInternalProcessedListener(new MetaDataLatchRelease());
        // Errors the session reports are logged into the store's event log.
        sessionState.getErrorReporter().setEventLog(store.eventLog);

        // The sink is put offline when the SDK is disabled or the properties ask for offline mode.
        final EventSink eventSink = new EventSink(appKey, deviceId, AppUtils.getSdkVersion(), serverUrl,
                new ConnectionFactory(), store, new RefreshHost(), sessionState,
                !enabled || ApptimizeCore.isOfflineMode(properties));

        // app state and Activities: the preview channel follows the foreground; visual changes reach the views
        final ActivityLifecycleSource lifecycleSource = new ActivityLifecycleSource((Application) context);
        // Tasks the state machine schedules are run through the Dispatcher.
        final ActivityStateMachine appState = new ActivityStateMachine(lifecycleSource, sessionState, new Scheduler() {
            @Override
            public void schedule(final PollTask task) {
                Dispatcher.dispatch(task);
            }
        });
        eventSink.subscribe(appState);
        final ViewWatcherFactory views = new ViewWatcherFactory(new BindingRegistry(), activityMonitor, eventSink);
        final ActivityRegistry activities = new ActivityRegistry(lifecycleSource, views);
        new PopupManager(activities, views, new WindowHookInstaller(activityMonitor, sessionState));
        // the images that visual changes name; those only the preview channel has are asked for through the registry
        final ImageLoader images = new ImageLoader(context, activityMonitor, BackgroundExecutor.executor, null, sessionState);
        images.setActivityRegistry(activities);
        // the metadata request (the settings manager's content store provider) fetches an answer's images before its list applies
        if (settingsManager.contentStoreProvider instanceof ConfigFetchTask) {
            ((ConfigFetchTask) settingsManager.contentStoreProvider).images = images;
        }
        final VisualChangeUpdater changes = new VisualChangeUpdater(store, activities, images);
        // As a processed listener, the updater hears each completed processing of the store.
        store.addInternalProcessedListener(changes);
        // the preview channel's commands act on these views and images; it is also handed each recorded event
        eventSink.setHandler(new PreviewCommandHandler(eventSink, activities, changes));
        // Every event the store logs is also queued on the sink as a message.
        store.eventLog.eventNotifier.subscribe(new EventNotifier.Subscriber() {
            @Override
            public void accept(final JSONObject event) {
                eventSink.queueMessage(event);
            }
        });

        final ApptimizeCore core = new ApptimizeCore(store, eventSink, sessionState, context, appKey, primary,
                secondary, options, properties, enabled);
        // Services start before the rollout manager and the controller are set up.
        core.initializeServices();
        RolloutManager.initialize(context, deviceId, core);
        Apptimize.controller = MessageCoordinator.create(context, sessionState);
        // the stores follow the app to the background, and stop when a later setup takes over
        final StoreLifecycle lifecycle = new StoreLifecycle(store, core.getSettings(), Apptimize.controller,
                stateStore, settingsManager);
        appState.addListener(lifecycle);
        // When disabled, the setup config is marked so, yet the core is still built, published and
        // started.
        if (!enabled) {
            Apptimize.configStore.set(new SetupConfig(options, false));
        }
        // Published before the lifecycle starts, so code reading Apptimize.core sees it from here
        // on.
        Apptimize.core = core;
        StoreLifecycle.start(lifecycle);

        // setup asks the server for the latest metadata, unless the guard blocks this device or the app is offline
        store.refreshTests();
    }
}
