package com.apptimize;

import java.util.List;

/**
 * A place in the view tree that visual changes are matched against: its state and its selector path.
 */
interface Tracker {
    BranchSet getState();

    /** The selector path down to here; a new list that the caller may extend. */
    List<Segment> getSelectors();
}
