package com.apptimize;

import java.util.HashMap;

/**
 * ConfigStore's trace states by thread id.
 */
final class ThreadStateMap extends HashMap<Long, ThreadState> {
    final ConfigStore store;

    ThreadStateMap(ConfigStore store) {
        this.store = store;
    }
}
