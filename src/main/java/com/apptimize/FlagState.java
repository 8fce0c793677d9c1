/*
 * Collapses three enums into booleans: only PreviewMode.ON, AnyMatchResult.MATCHED and
 * AllMatchResult.MATCHED count as true, so any other value reads false.
 */
package com.apptimize;

/**
 * What the targeting conditions of a config-tree element decided: preview mode, whether one of its
 * "any" conditions matched (which forces it on) and whether all of its "all" conditions matched.
 */
public class FlagState {
    public static boolean toggled;

    public final boolean previewEnabled;
    /** One of the "any" conditions matched. */
    public final boolean anyMatched;
    /** All of the "all" conditions matched. */
    public final boolean allMatched;

    /**
     * Every field is final and set once here, so a state never changes after construction.
     */
    public FlagState(final PreviewMode previewMode, final AnyMatchResult anyMatch, final AllMatchResult allMatch) {
        this.previewEnabled = previewMode == PreviewMode.ON;
        this.anyMatched = anyMatch == AnyMatchResult.MATCHED;
        this.allMatched = allMatch == AllMatchResult.MATCHED;
    }

    /** The state above the root: no preview, nothing forced, nothing excluded. */
    public static FlagState initial() {
        // Passing AllMatchResult.MATCHED makes allMatched true, while anyMatched and
        // previewEnabled are false.
        return new FlagState(PreviewMode.OFF, AnyMatchResult.NOT_MATCHED, AllMatchResult.MATCHED);
    }
}
