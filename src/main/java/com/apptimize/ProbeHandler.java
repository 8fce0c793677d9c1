/*
 * A MethodHook that passes the call's result through unchanged. Each call clears
 * RuntimeChecks.hooksPending, which installHook sets again whenever a hook is added.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * ReflectionProbe's hook: its first call shows that installed hooks are reached.
 */
class ProbeHandler implements MethodHook {
    ProbeHandler(ReflectionProbe access) {
    }

    @Override
    public Object onInvoke(Object self, Method method, Object result, Object[] args) {
        RuntimeChecks.hooksPending = false;
        return result;
    }
}
