/*
 * Wraps an object whose methods are looked up by name, so that calls run on the Settings thread
 * and can be repeated in other processes. invoke and log run a call locally and move to the
 * settings thread when needed. write and clear publish a call record under the class name and then
 * broadcast the checksum. applyRemoteCall runs a call that came from elsewhere on the current
 * thread and returns the checksum that results.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Proxy of an object's bound methods: calls them on the thread of its {@link Settings} and publishes the
 * writes that other processes must repeat.
 */
final class MethodProxy {
    private static final String TAG = MethodProxy.class.getSimpleName();

    private final Object target;
    private final Settings settings;
    private final String className;
    private final Map<String, Method> methods;
    private final SyncTracker tracker = new SyncTracker(this);

    MethodProxy(Object target, Settings settings, String className, Map<String, Method> methods) {
        this.target = target;
        this.settings = settings;
        this.className = className;
        this.methods = methods;
    }

    /**
     * Calls a bound method on the settings' thread, now if already there.
     */
    void invoke(final String name, final Object... args) {
        // On the settings thread the call runs at once instead of waiting behind other posted
        // work.
        if (settings.isCurrentThread()) {
            call(name, args);
            return;
        }
        // From any other thread the call is queued, and invoke returns before it has run.
        settings.post(new Runnable() {
            @Override
            public void run() {
                call(name, args);
            }
        });
    }

    /**
     * Relays a named call, tagged with its category and device, to the bound method.
     */
    void log(String category, String device, String name, Object[] args) {
        // Logs with category as the tag and device joined to name as the message, then hands the
        // call to invoke.
        Logger.debug(category, device + name);
        invoke(name, args);
    }

    /**
     * Applies a call received from another process.
     *
     * @return the state checksum after the call
     */
    long applyRemoteCall(String name, Object[] args) {
        // Runs on the calling thread, unlike invoke.
        call(name, args);
        // For a SyncedStore target the checksum is the store's own; otherwise it is computed from
        // the args.
        return checksum(args);
    }

    void write(String name, long checksum, Object... args) {
        // Record layout is name, then checksum, then the args: write("put", 7, "k", 1) publishes
        // [put, 7, k, 1].
        final List<Object> call = new ArrayList<Object>();
        call.add(name);
        call.add(checksum);
        call.addAll(Arrays.asList(args));
        settings.publish(className, call);
        // Publishes the record first and then announces the checksum under the same class name.
        settings.broadcast(className, checksum);
    }

    void clear(long checksum) {
        // A clear record holds only the checksum and no name, which sets it apart from a record
        // made by write.
        settings.publish(className, Arrays.<Object>asList(checksum));
        settings.broadcast(className, checksum);
    }

    /**
     * Tells the other processes the state checksum of this proxy's object.
     */
    void broadcastState() {
        // Passes no args, so a target that is not a SyncedStore gets the checksum of an empty
        // list.
        settings.broadcast(className, checksum(new Object[0]));
    }

    SyncTracker getTracker() {
        return tracker;
    }

    private long checksum(Object[] args) {
        if (target instanceof SyncedStore) {
            return ((SyncedStore) target).getChecksum();
        }
        return CryptoUtils.checksumOf(Arrays.asList(args));
    }

    private void call(String name, Object[] args) {
        final Method method = methods.get(name);
        // An unknown name is logged and skipped; nothing is thrown.
        if (method == null) {
            Logger.error(TAG, className + name);
            return;
        }
        try {
            // The args must match the method's parameters in number and type.
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, className + name, e);
        } catch (InvocationTargetException e) {
            // The target's own exception is unwrapped from InvocationTargetException, so the log
            // shows what the method threw.
            Logger.error(TAG, className + name, e.getCause());
        }
    }
}
