/*
 * Tracks, per Action, whether this device's bucket falls inside one of the action's bucketing
 * ranges, starting from true. A bucketer must be attached with setBucketer before use.
 */
package com.apptimize;

class RangeFilter extends StackTracker<Action, Boolean> {
    private Bucketer bucketer;

    public RangeFilter() {
        super(Action.class, true);
    }

    @Override
    protected Boolean convert(Action newItem) {
        boolean debugEnabled = EventRecord.debugEnabled;
        boolean result = this.getCurrent();
        for (IntRange range : newItem.getBucketing().getItems()) {
            // A range holds when the enclosing result is true and low <= bucket < high; for
            // example, bucket 42 matches range 40 to 50, but bucket 50 does not.
            if (result && Bucketer.getBucket(bucketer) >= range.getLow() &&
                    Bucketer.getBucket(bucketer) < range.getHigh()) {
                return true;
            }

            if (debugEnabled) {
                break;
            }
        }
        return false;
    }

    static Bucketer setBucketer(RangeFilter filter, Bucketer bucketer) {
        filter.bucketer = bucketer;
        return bucketer;
    }
}
