/*
 * Lets a matcher walk the config tree: each node answers through its own overload and lists the
 * children to visit next.
 */
package com.apptimize;

import java.util.List;

/**
 * An element of the config tree, walked depth-first by a {@link ConditionMatcher}.
 */
interface ConfigNode {
    /** Double dispatch: calls the matcher's overload for this node's kind. */
    boolean accepts(ConditionMatcher matcher);

    List<ConfigNode> getChildren();
}
