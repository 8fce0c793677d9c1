/*
 * Keeps three concurrent maps keyed by string: proxies by class name, the latest value each proxy
 * published, and persistent stores. It also keeps a Handler on the main looper, which
 * isCurrentThread and checkCurrent test against and post queues onto. For cross-process sync,
 * broadcast sends a key's checksum through the coordinator once one is set, and apply routes an
 * incoming checksum to the store registered under that key.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the proxies whose state is kept the same across processes, bound to the thread their calls run on.
 */
class Settings {
    static int mode;

    private final Handler handler;
    private final Map<String, MethodProxy> sinks = new ConcurrentHashMap<String, MethodProxy>();
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private final Map<String, PersistentStore> stores = new ConcurrentHashMap<String, PersistentStore>();
    private volatile MessageCoordinator coordinator;

    Settings(ErrorReporter reporter) {
        // Bound to the main looper, so the current thread these checks mean is the app's main
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    boolean isCurrentThread() {
        return handler.getLooper().getThread() == Thread.currentThread();
    }

    void checkCurrent() {
        if (!isCurrentThread()) {
            // The exception message is the name of the thread that made the call.
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    void post(Runnable task) {
        handler.post(task);
    }

    void registerProxy(String className, MethodProxy sink) {
        // A later registration under the same class name replaces the earlier proxy.
        sinks.put(className, sink);
    }

    MethodProxy getSink(String className) {
        return sinks.get(className);
    }

    /**
     * Records the latest call a proxy wrote.
     */
    void publish(String className, Object value) {
        // The newest value replaces the last one. ConcurrentHashMap rejects nulls, so publishing
        // null throws NullPointerException.
        values.put(className, value);
    }

    Map<String, Object> getValues() {
        // A snapshot copy, so later publishes never change the returned map.
        return Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    void setCoordinator(MessageCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Keeps a store of this session under the key its saves are told to the other processes with.
     */
    void registerStore(String key, PersistentStore store) {
        stores.put(key, store);
    }

    /**
     * Tells the other processes the new state checksum of a key.
     */
    void broadcast(String key, long checksum) {
        // Read once into a local because the volatile field may change between the check and the
        // call. With no coordinator set, nothing is sent.
        final MessageCoordinator target = coordinator;
        if (target != null) {
            target.broadcastUpdate(key, checksum);
        }
    }

    /**
     * Brings the store of a key to the state another process saved, told by its checksum.
     */
    void apply(String key, long checksum) {
        final PersistentStore store = stores.get(key);
        // A checksum for a key with no registered store is ignored.
        if (store != null) {
            store.apply(checksum);
        }
    }

    /**
     * The SDK stops: no store of this session loads or saves any more.
     */
    void stopStores() {
        // Stops every registered store but leaves each one registered, so apply still finds them.
        for (PersistentStore store : stores.values()) {
            store.stop();
        }
    }
}
