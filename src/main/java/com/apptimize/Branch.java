/*
 * Tree node pairing a selector segment with its elements and a child BranchSet, stamped with a
 * generation number. An insert with a new generation first discards this node's old items. isAlive
 * prunes the children and then tells the caller whether this node received content of the given
 * generation. The static getters expose the fields to package code.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link BranchSet}: one selector segment, the elements whose path ends here and the
 * branches below. It remembers the generation of the content that last reached it.
 */
class Branch {
    private final Segment segment;
    private final List<Element> items = new ArrayList<Element>();
    private final BranchSet children = BranchSet.empty();
    private int generation;

    private Branch(final Segment segment, final int generation) {
        this.segment = segment;
        this.generation = generation;
    }

    /** A branch for the segment, holding the items at the end of the remaining path. */
    static Branch create(final List<Segment> rest, final List<Element> items, final Segment segment, final int generation) {
        final Branch branch = new Branch(segment, generation);
        // Starts at index 0 of rest, so rest must be the path below this segment, not including
        // it.
        branch.insert(rest, items, 0, generation);
        return branch;
    }

    /** Adds the items at the end of path[index..]; content of an older generation here is replaced. */
    final void insert(final List<Segment> path, final List<Element> newItems, final int index, final int generation) {
        // Items are cleared on a new generation even when this insert continues further down.
        // Same-generation inserts accumulate: gen 3 with [a] then gen 3 with [b] gives [a, b], and
        // gen 4 with [c] then leaves [c].
        if (this.generation != generation) {
            items.clear();
        }
        if (index >= path.size()) {
            items.addAll(newItems);
        } else {
            children.insert(path, newItems, index, generation);
        }
        // Stamped after either path, so isAlive sees this node as current for the generation just
        // inserted.
        this.generation = generation;
    }

    /** Prunes the branches below; true if this branch got content of the given generation. */
    boolean isAlive(final int generation) {
        // Children are pruned before the check, even when this node itself is about to be dropped.
        BranchSet.callPrune(children, generation);
        return this.generation == generation;
    }

    static Integer getGeneration(final Branch branch) {
        return branch.generation;
    }

    static List<Element> getItems(final Branch branch) {
        return branch.items;
    }

    static Segment getSegment(final Branch branch) {
        return branch.segment;
    }

    static BranchSet getChildren(final Branch branch) {
        return branch.children;
    }
}
