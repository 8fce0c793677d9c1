/*
 * Holds a fixed list of bundles and a key, and lets a visitor check each bundle in order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Content whose bundles refer to experiments that must be fetched before it is applied.
 */
final class ExperimentUpdate extends ContentUpdate {
    private final String sourceKey;
    private final List<EventBundle> sources;

    ExperimentUpdate(String sourceKey, List<EventBundle> sources) {
        this.sourceKey = sourceKey;
        // Copied, then wrapped, so later changes to the caller's list do not reach this update.
        this.sources = Collections.unmodifiableList(new ArrayList<EventBundle>(sources));
    }

    @Override
    String getSourceKey() {
        return sourceKey;
    }

    @Override
    List<EventBundle> getSources() {
        return sources;
    }

    /**
     * @return true if a bundle could not be read
     */
    boolean visit(ParserVisitor visitor) {
        // Stops at the first bundle the visitor rejects; an empty list returns false.
        for (EventBundle bundle : sources) {
            if (!visitor.visit(bundle)) {
                return true;
            }
        }
        return false;
    }
}
