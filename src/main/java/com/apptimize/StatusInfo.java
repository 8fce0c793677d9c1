/*
 * Holds the inputs of one evaluation: a value source, built-in and custom user attributes, and
 * config options. The maps are kept as given, not copied, so a caller that later mutates them
 * changes what this object reports. getAttributes merges the two attribute maps into a new
 * read-only map on every call.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the user's state was when the experiments were last evaluated. Conditions read its attributes and options
 * (through SessionState); its value source makes it valid. The enrollment flags, groups, events and event count that
 * the store hands in are kept with it, and no part of the SDK reads them back.
 */
final class StatusInfo {
    private final ValueSource valueSource;
    private final Map<String, Object> attributes;
    private final Map<String, Object> customAttributes;
    private final Map<String, Boolean> flags;
    private final Map<String, Set<String>> groups;
    private final List<Map<String, Object>> events;
    private final ConfigData options;
    private final int eventCount;

    StatusInfo(ValueSource valueSource, Map<String, Object> attributes, Map<String, Object> customAttributes,
               Map<String, Boolean> flags, Map<String, Set<String>> groups, List<Map<String, Object>> events,
               ConfigData options, int eventCount) {
        this.valueSource = valueSource;
        this.attributes = attributes;
        this.customAttributes = customAttributes;
        this.flags = flags;
        this.groups = groups;
        this.events = events;
        this.options = options;
        this.eventCount = eventCount;
    }

    /**
     * A state is valid once there is a source of values to evaluate against.
     */
    boolean isValid() {
        return valueSource != null;
    }

    /**
     * @return every attribute of the user, the custom ones last
     */
    Map<String, Object> getAttributes() {
        final Map<String, Object> all = new HashMap<String, Object>(attributes);
        // Custom attributes go in second and win on a shared key; e.g. attributes {x=1} with
        // custom {x=2} give {x=2}.
        all.putAll(customAttributes);
        return Collections.unmodifiableMap(all);
    }

    ConfigData getOptions() {
        return options;
    }
}
