package com.apptimize;

import java.util.HashMap;

/**
 * The one attribute that a single set call stores.
 */
final class SetAttributeTask extends HashMap<String, Object> {
    SetAttributeTask(ExperimentStore owner, String attribute, Object value) {
        put(attribute, value);
    }
}
