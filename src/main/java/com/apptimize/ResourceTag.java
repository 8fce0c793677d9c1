package com.apptimize;

import java.util.HashSet;

/**
 * The keys of the bindings whose values are drawables that ImageLoader loads.
 */
class ResourceTag extends HashSet<String> {
    // the keys are hidden, blank like the package's others
    ResourceTag() {
        add("");
    }
}
