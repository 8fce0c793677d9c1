/*
 * An abstract Node that passes its any and all rules to Node. Subclasses supply addSourceTo, which
 * appends to the caller's list instead of returning one, so several updates can fill a single
 * list.
 */
package com.apptimize;

import java.util.List;

/**
 * A node whose content is a change set applied to the app.
 */
public abstract class SourceUpdate extends Node {
    protected SourceUpdate(final AnyRules anyRules, final AllRules allRules) {
        super(anyRules, allRules);
    }

    /** Adds the change sets of this update to the list. */
    public abstract void addSourceTo(List<EventBundle> bundles);
}
