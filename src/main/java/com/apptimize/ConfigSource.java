/*
 * Exposes the two lists of targeting conditions on a config-tree element, so that a matcher can
 * evaluate each group.
 */
package com.apptimize;

import java.util.List;

/**
 * A config-tree element that carries targeting conditions: one of the "any" conditions matching
 * forces it on, and all of the "all" conditions (none when null) must match for it to apply.
 */
interface ConfigSource {
    List<TargetingCondition> getAnyConditions();

    List<TargetingCondition> getAllConditions();
}
