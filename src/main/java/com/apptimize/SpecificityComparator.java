/*
 * Orders branches by ascending Integer specificity taken from a map supplied with the owning
 * branch set, so a sort with this comparator puts the least specific branch first.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<Branch> {
    final Map matchSpecificities;
    final BranchSet owner;

    SpecificityComparator(BranchSet owner, Map matchSpecificities) {
        this.owner = owner;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(Branch first, Branch second) {
        // Both branches must have an Integer entry in the map; a missing entry yields null, and
        // the comparison then throws NullPointerException.
        return ((Integer)this.matchSpecificities.get(first)).compareTo((Integer)this.matchSpecificities.get(second));
    }
}
