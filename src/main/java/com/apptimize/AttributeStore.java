/*
 * Keeps the user's attributes in per-kind maps guarded by this object's lock. setAttributes merges
 * updates and reports whether anything differed. Every reader returns a fresh HashMap, so callers
 * never hold the live maps. getAttributes merges all kinds except CUSTOM, getAll then overlays
 * CUSTOM, and getGroupAttributes merges the chosen kinds.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's attributes, one map per {@link Attribute} kind.
 */
class AttributeStore {
    /**
     * EnumMap iterates in declaration order, so when two kinds share a key in getAttributes the
     * later kind wins; for example, CONFIG overrides RESERVED.
     */
    private final Map<Attribute, Map<String, Object>> attributes =
            new EnumMap<Attribute, Map<String, Object>>(Attribute.class);

    /**
     * Stores the given values (a null value removes its key).
     *
     * @return true if anything changed
     */
    synchronized boolean setAttributes(Attribute kind, Map<String, Object> values) {
        Map<String, Object> current = attributes.get(kind);
        // The kind's map is created even when values is empty or holds only removals, so an empty
        // map can exist for a kind.
        if (current == null) {
            current = new HashMap<String, Object>();
            attributes.put(kind, current);
        }
        boolean changed = false;
        // values must not be null, or the loop throws NullPointerException.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            final Object value = entry.getValue();
            if (value == null) {
                // A removal counts as a change only if the key was present; for example, {a: null}
                // against an empty map returns false.
                changed |= current.containsKey(entry.getKey());
                current.remove(entry.getKey());
            } else if (!value.equals(current.get(entry.getKey()))) {
                current.put(entry.getKey(), value);
                changed = true;
            }
        }
        return changed;
    }

    synchronized Object getAttribute(Attribute kind, String key) {
        final Map<String, Object> values = attributes.get(kind);
        return values == null ? null : values.get(key);
    }

    synchronized void clear(Attribute kind) {
        attributes.remove(kind);
    }

    synchronized Map<String, Object> getAttributesFor(Attribute kind) {
        final Map<String, Object> values = attributes.get(kind);
        // A copy, so callers may modify the result without affecting the store.
        return values == null ? new HashMap<String, Object>() : new HashMap<String, Object>(values);
    }

    synchronized Map<String, Object> getCustomAttributes() {
        return getAttributesFor(Attribute.CUSTOM);
    }

    /**
     * @return the attributes of every kind but the custom ones
     */
    synchronized Map<String, Object> getAttributes() {
        final Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<Attribute, Map<String, Object>> entry : attributes.entrySet()) {
            if (entry.getKey() != Attribute.CUSTOM) {
                result.putAll(entry.getValue());
            }
        }
        return result;
    }

    synchronized Map<String, Object> getAll() {
        final Map<String, Object> result = getAttributes();
        // Custom values are added last, so they override a non-custom value stored under the same
        // key.
        result.putAll(getCustomAttributes());
        return result;
    }

    synchronized Map<String, Object> getGroupAttributes(AttributeGroup group) {
        final Map<String, Object> result = new HashMap<String, Object>();
        for (Attribute member : group.members) {
            // The nested synchronized call is fine because Java monitors are reentrant.
            result.putAll(getAttributesFor(member));
        }
        return result;
    }
}
