/*
 * A HashMap that starts with one attribute and its value and is otherwise an ordinary mutable map.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The one attribute that a single set call stores.
 */
final class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentStore owner, String attribute, Object value) {
        put(attribute, value);
    }
}
