package com.apptimize;

/** A kind of config-tree node that a {@link ConditionMatcher} visits. */
interface Filter extends ConfigNode {
}
