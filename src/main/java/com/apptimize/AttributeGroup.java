/*
 * Fixed, read-only list of attribute kinds that AttributeStore.getGroupAttributes merges in this
 * order, so a later kind wins on duplicate keys.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Several kinds of attributes read together.
 */
final class AttributeGroup {
    final List<Attribute> members;

    AttributeGroup(Attribute... members) {
        this.members = Collections.unmodifiableList(Arrays.asList(members));
    }
}
