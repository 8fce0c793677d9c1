/*
 * Keeps a map from experiment id to a set of strings, loads it from a persistent store when
 * constructed, and writes each change through a proxy over the session settings. Each update
 * copies the current map, edits the copy and swaps in a new unmodifiable map, so readers never see
 * a map being changed. The synchronized accessors serve the same map as a ValueSource and as the
 * input for its checksum. Sessions, providers and the fetch dispatcher are created with or handed
 * this manager and share its state.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class SettingsManager implements SyncedStore, ValueSource {

    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode("")
    };
    static final String logTag = SettingsManager.class.getSimpleName();
    private final SessionState state;
    
    private final ResourceFetchDispatcher fetchDispatcher;
    private final PersistentStore persistentStore;
    final ApiConnector connector;
    ContentStoreProvider contentStoreProvider;
    public ResourceFetchDispatcher getProvider() {
        return fetchDispatcher;
    }
    public synchronized void setContentStoreProvider(ContentStoreProvider contentStoreProvider) {
        this.contentStoreProvider = contentStoreProvider;
    }

    private MethodProxy persister;
    /**
     * Always an unmodifiable map: it starts as the empty map and is only replaced inside
     * storeExperiments. The value sets inside it are stored as passed in, not copied.
     */
    Map<String, Set<String>> experiments = Collections.emptyMap();
    private final List<SessionProvider> providers = new ArrayList<SessionProvider>();
    final ExecutorService executor;
    final ActivityMonitor activityMonitor;

    public SettingsManager(DatabaseProvider databaseProvider, 
                           SessionState state, ApiConnector connector, 
                           ActivityMonitor activityMonitor, 
                           ExecutorService executor) {
        persistentStore = new PersistentStore(this, databaseProvider, state);
        this.connector = connector;
        fetchDispatcher = new ResourceFetchDispatcher(this);
        this.state = state;
        this.executor = executor;
        this.activityMonitor = activityMonitor;
        // The handler is registered before start() at the end of the constructor, so it is in
        // place by the time the store is loaded.
        persistentStore.register(PersistentStore.objectConverter, new SettingsStoreHandler(this));
        try {
            // The proxy wraps the session's settings object; reset and storeExperiments both go
            // through it.
            persister =
                new ProxyBuilder(this)
                        .addMethod(strings[1], 
                                   SettingsManager.class.getDeclaredMethod("", Map.class))
                        .createProxy(state.getSettings());
        } catch (NoSuchMethodException e) {
            Logger.errorAlways(logTag, strings[0], e);
        }

        start();
    }
    
    @Override
    public synchronized long getChecksum() {
        // Computed from the current map on every call, so it always matches the latest stored
        // experiments.
        return CryptoUtils.mapChecksum(experiments);
    }

    @Override
    public synchronized void start() {
        persistentStore.load();
    }
    
    @Override
    public void stop() {
        persistentStore.flush();
    }
    
    @Override
    public void reset() {
        persister.clear(getChecksum());
    }

    public synchronized void addProvider(ProviderAdapter provider) {
        providers.add(provider);
    }

    /**
     * @return the content names of each experiment, as values that identify the user
     */
    public ValueSource getAttributeProvider() {
        return this;
    }

    @Override
    public synchronized boolean containsKey(String key) {
        return experiments.containsKey(key);
    }

    @Override
    public synchronized Object get(String key) {
        return experiments.get(key);
    }

    @Override
    public synchronized Map<String, Object> getValues() {
        // Shallow copy: callers may change the returned map, but the sets inside are shared with
        // the stored map.
        return new HashMap<String, Object>(experiments);
    }
    
    private synchronized void storeExperiments(Map<String, Set<String>> data) {
        experiments = Collections.unmodifiableMap(new HashMap<String,
                                                  Set<String>>(data));
        // The checksum is read after the map is swapped, so the persisted checksum describes the
        // new map.
        persister.write(strings[2], getChecksum(), experiments);
    }
    
    public synchronized void putExperiment(String id, Set<String> data) {
        Map<String, Set<String>> store = 
            new HashMap<String,Set<String>>(experiments);
        // An existing id is replaced; for example, with {a:{x}}, putExperiment("b", {y}) stores
        // {a:{x}, b:{y}}, and then putExperiment("a", {z}) stores {a:{z}, b:{y}}.
        store.put(id, data);
        storeExperiments(store);
    }
    
    synchronized void markExperimentsUsed(Set<String> ids) {
        Map<String, Set<String>> store = 
            new HashMap<String,Set<String>>(experiments);
        // Drops every experiment whose id is not in ids and never adds ids that are missing; with
        // {a, b} stored and ids {a, c}, only a remains, and an empty ids set clears the map.
        store.keySet().retainAll(ids);
        storeExperiments(store);
    }
    
    public synchronized Map<String, Set<String>> getExperiments() {
        // Returns the live map; callers cannot change it, since it is unmodifiable.
        return experiments;
    }
    
    public SettingsSession createSession() {
        return new SettingsSession(this);
    }
    
    static Set<String> parseExperiments(ExperimentUpdate response, ContentRecord record) {
        ExperimentParser parser = new ExperimentParser(record);
        // A true result from the visit is treated as failure and becomes a ConditionException;
        // otherwise the parser's collected result is returned.
        if (response.visit(new ParserVisitor(parser))) {
            throw new ConditionException(strings[3]);
        }
        return parser.getResult();
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index mod 5, so running the
        // same method twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
