/*
 * A mutable set of binding keys, filled in its constructor; callers test membership in it to pick
 * out drawable bindings.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * The keys of the bindings whose values are drawables that ImageLoader loads.
 */
class DrawableBindingKeys extends HashSet<String> {
    // the keys are hidden, blank like the package's others
    DrawableBindingKeys() {
        add("");
    }
}
