/*
 * Presents the configuration's extras through the ValueSource lookups, building a new map on every
 * call.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The extra parameters of the SDK's configuration (the options of the store's {@link ExperimentConfig}) as a
 * source of values.
 */
final class ConfigSourceAdapter implements ValueSource {
    private final ExperimentConfig config;

    ConfigSourceAdapter(ExperimentConfig config) {
        this.config = config;
    }

    @Override
    public boolean containsKey(String key) {
        // Each lookup builds a new copy through getValues, so it sees the extras as they are at
        // the time of the call.
        return getValues().containsKey(key);
    }

    @Override
    public Object get(String key) {
        return getValues().get(key);
    }

    @Override
    public Map<String, Object> getValues() {
        // A new map each time: callers may change it without touching the config, and a null
        // config or null extras give an empty map.
        final Map<String, Object> values = new HashMap<String, Object>();
        if (config != null && config.getOptions().extras != null) {
            values.putAll(config.getOptions().extras);
        }
        return values;
    }
}
