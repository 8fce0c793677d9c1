package com.apptimize;

import java.lang.reflect.Method;

/**
 * A handler that RuntimeChecks calls when a hooked method has run.
 */
interface MethodHook {
    /** Returns the result the call ends with (normally the one given). */
    Object onInvoke(Object self, Method method, Object result, Object[] args);
}
