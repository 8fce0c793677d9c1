/*
 * Concrete MapSpec whose self returns this, so chained setters keep the concrete type.
 */
package com.apptimize;

final class MapSpecImpl extends MapSpec<MapSpecImpl> {
    MapSpecImpl(EventType type) {
        super(type);
    }

    @Override
    MapSpecImpl self() {
        return this;
    }
}
