/*
 * Pairs the key of the content that an update belongs to with the event bundles whose resources
 * must be fetched first.
 */
package com.apptimize;

import java.util.List;

/**
 * A change of content that needs resources (experiments, images) before it can be applied.
 */
abstract class ContentUpdate {
    abstract String getSourceKey();

    abstract List<EventBundle> getSources();
}
