/*
 * A builder that collects reflective methods by identifier for one target object. It then creates
 * a MethodProxy over them and registers that proxy with the settings under the class name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProxyBuilder {
    private Object target;
    private String className;
    private Map<String, Method> methodMap;

    public ProxyBuilder(Object target) {
        this.target = target;
        // Defaults to the target's runtime class name; setClassName must come before createProxy
        // to change the name used for registration.
        this.className = target.getClass().getName();
        this.methodMap = new HashMap<String, Method>();
    }

    public ProxyBuilder setClassName(String className) {
        this.className = className;
        return this;
    }

    public ProxyBuilder addMethod(String identifier, Method method) {
        // setAccessible lets the proxy call non-public methods; adding a method under an existing
        // identifier replaces the earlier one.
        method.setAccessible(true);
        this.methodMap.put(identifier, method);
        return this;
    }

    public MethodProxy createProxy(Settings settings) {
        MethodProxy proxy = new MethodProxy(target, settings, className, methodMap);
        settings.registerProxy(className, proxy);
        return proxy;
    }

    /**
     * The proxy, relaying its calls tagged with this device.
     */
    public TaggedLogger createTracker(Settings settings) {
        // Each call creates and registers a new proxy.
        return new TaggedLogger(new DeviceInfo(), createProxy(settings));
    }
}
