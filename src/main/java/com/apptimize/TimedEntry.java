package com.apptimize;

import org.json.JSONArray;

/**
 * Three values recorded together: a start, then a first and a last one; -1 where unknown.
 */
final class TimedEntry {
    private final long startTime;
    private final long firstTime;
    private final long lastTime;

    TimedEntry(long startTime, long firstTime, long lastTime) {
        this.startTime = startTime;
        this.firstTime = firstTime;
        this.lastTime = lastTime;
    }

    long getStartTime() {
        return startTime;
    }

    long getFirstTime() {
        return firstTime;
    }

    long getLastTime() {
        return lastTime;
    }

    JSONArray toJson() {
        return new JSONArray().put(startTime).put(firstTime).put(lastTime);
    }
}
