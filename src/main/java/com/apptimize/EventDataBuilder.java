/*
 * Builder for custom event data: adds a page name and a property map to the common fields, and
 * build passes the builder to CustomEventData, which reads them back through the two static
 * accessors.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

abstract class EventDataBuilder<T extends EventDataBuilder<T>> extends Event<T, CustomEventData> {
    private String pageName;
    /**
     * Empty by default, so a builder never given properties still yields a non-null map.
     */
    private Map<String, Object> properties = Collections.emptyMap();

    protected EventDataBuilder(EventType type) {
        super(type);
    }

    T setPageName(String pageName) {
        this.pageName = pageName;
        return self();
    }

    T setProperties(Map<String, Object> properties) {
        // Copies the map, keeping the builder apart from the caller's; unlike setMetadata, the
        // copy stays writable and getProperties returns it directly.
        this.properties = new HashMap<>(properties);
        return self();
    }

    static String getPageName(EventDataBuilder<?> builder) {
        return builder.pageName;
    }

    static Map<String, Object> getProperties(EventDataBuilder<?> builder) {
        return builder.properties;
    }

    @Override
    CustomEventData build() {
        return new CustomEventData(this);
    }
}
