/*
 * Hooks are kept per Method in a concurrent map of copy-on-write lists, so invokeHook can loop
 * over a list while another thread installs. A per-thread depth counter marks when handlers are
 * running, and isBusy reports it. hooksFailed blocks new installs and makes invokeHook pass
 * results through untouched; every install raises hooksPending.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The method-hook engine: a registry of handlers for methods. A hooked method reports its calls
 * through invokeHook (ReflectionCaller is the trampoline), which runs the handlers installed for it.
 */
final class RuntimeChecks {
    static final String tag = RuntimeChecks.class.getSimpleName();
    // Name of the Throwable method that ReflectionProbe hooks; hidden, blank like the package's others.
    static final String throwableMethodName = "";
    /**
     * Set by installHook and cleared when ProbeHandler's hook is reached.
     */
    static boolean hooksPending;
    static boolean hooksFailed;

    private static final Map<Method, List<MethodHook>> hooks = new ConcurrentHashMap<>();
    /**
     * An int[1] per thread, so the counter changes in place without setting the ThreadLocal again.
     */
    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    private RuntimeChecks() {
    }

    static void installHook(Method method, MethodHook hook) {
        if (hooksFailed) {
            Logger.warning(tag, method.toString());
            return;
        }
        List<MethodHook> list = hooks.get(method);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            hooks.put(method, list);
        }
        list.add(hook);
        hooksPending = true;
    }

    /** Drops every installed hook. */
    static void clearHooks() {
        hooks.clear();
    }

    /** True while this thread runs hook handlers. */
    static boolean isBusy() {
        return depth.get()[0] > 0;
    }

    static Object invokeHook(Object self, Method method, Object result, Object[] args) {
        final List<MethodHook> list = hooks.get(method);
        // With no hooks for the method, or once hooksFailed is set, the call's result comes back
        // untouched.
        if (list == null || hooksFailed) {
            return result;
        }
        final int[] level = depth.get();
        level[0]++;
        try {
            // Handlers run in install order, each receiving the previous one's result, so the last
            // return wins. A handler that throws RuntimeException is logged, and the chain goes on
            // with the result so far.
            for (MethodHook hook : list) {
                try {
                    result = hook.onInvoke(self, method, result, args);
                } catch (RuntimeException e) {
                    Logger.error(tag, method.toString(), e);
                }
            }
        } finally {
            // The counter drops in finally, so an Error thrown by a handler does not leave isBusy
            // stuck at true on this thread.
            level[0]--;
        }
        return result;
    }

    static Object invokeHook(Object self, Method method, Object arg1, Object arg2, Object arg3, Object arg4,
                             Object arg5, Object arg6, Object arg7, Object arg8) {
        // The eight slots are cut to the method's parameter count, so a two-parameter method gets
        // {arg1, arg2}; result starts out null.
        final Object[] args = {arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8};
        return invokeHook(self, method, null, Arrays.copyOf(args, method.getParameterTypes().length));
    }
}
