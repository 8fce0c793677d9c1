/*
 * Builds an event record that carries a name, a kind and a data map. Each setter returns the
 * concrete builder for chaining, the static getters let MapEventRecord read the fields, and build
 * hands this builder to MapEventRecord.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

abstract class MapSpec<T extends MapSpec<T>> extends Event<T, MapEventRecord> {
    private String name;
    private EventType kind;
    /**
     * Starts as an empty immutable map, and setData always makes a copy, so data is never null.
     */
    private Map<String, Object> data = Collections.emptyMap();

    protected MapSpec(EventType type) {
        super(type);
    }

    T setName(String name) {
        this.name = name;
        return self();
    }

    T setKind(EventType kind) {
        this.kind = kind;
        return self();
    }

    T setData(Map<String, Object> data) {
        // The copy keeps later changes to the caller's map out of the record; a null map throws.
        this.data = new HashMap<>(data);
        return self();
    }

    static String getName(MapSpec<?> spec) {
        return spec.name;
    }

    static EventType getKind(MapSpec<?> spec) {
        return spec.kind;
    }

    static Map<String, Object> getData(MapSpec<?> spec) {
        return spec.data;
    }

    @Override
    MapEventRecord build() {
        return new MapEventRecord(this);
    }
}
