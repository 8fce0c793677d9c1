/*
 * Called after a hooked setter returns: it reports the object, the binding and the stored method
 * to the factory, then passes the setter's result through unchanged.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook on a bound property's setter: tells ViewWatcherFactory that the property was written.
 */
class MethodCallback implements MethodHook {
    private final ViewWatcherFactory factory;
    private final Binding<?, ?, ?> binding;
    private final Method method;

    MethodCallback(ViewWatcherFactory factory, Binding<?, ?, ?> binding, Method method) {
        this.factory = factory;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public Object onInvoke(Object self, Method invoked, Object result, Object[] args) {
        // Reports the method given at construction, not the invoked method passed in.
        factory.onPropertySet(self, binding, method);
        return result;
    }
}
