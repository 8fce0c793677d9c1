/*
 * A StackTracker that turns each ConfigSource into a FlagState by testing its any- and
 * all-conditions against the SessionState; the accessors read the current FlagState. Preview mode
 * starts from whatever state is current when convert runs. An any-match turns it off, neither
 * matching turns it on, and an all-match alone leaves it as it was. EventLogger reads isAnyMatched
 * and isAllMatched from this tracker to decide what to log.
 */
package com.apptimize;

import java.util.List;

public class FlagEvaluator extends StackTracker<ConfigSource, FlagState> {

    private final SessionState state;

    public FlagEvaluator(final SessionState state) {
        // FlagState.initial() is the value in effect before any ConfigSource has been converted.
        super(ConfigSource.class, FlagState.initial());
        this.state = state;
    }
    @Override
    protected FlagState convert(final ConfigSource configSource) {
        int depth = StackTracker.depth;

        final boolean anyMatched = anyMatch(configSource.getAnyConditions(), state);
        final boolean allMatched = allMatch(configSource.getAllConditions(), state);
        // keep the current preview state unless the conditions decide it
        boolean previewEnabled = isPreviewEnabled();
        // For example, with preview currently on, an all-match alone keeps it on, while any
        // any-match sets it off.
        if (anyMatched) {
            previewEnabled = false;
        }
        // if neither matches, operate in preview mode
        if (!anyMatched && !allMatched) {
            previewEnabled = true;
        }
        final FlagState flags = new FlagState(
                previewEnabled ? PreviewMode.ON : PreviewMode.OFF,
                anyMatched ? AnyMatchResult.MATCHED : AnyMatchResult.NOT_MATCHED,
                allMatched ? AllMatchResult.MATCHED : AllMatchResult.NOT_MATCHED);

        // At a non-zero StackTracker.depth, each conversion flips the static PollTask.toggled.
        if (depth != 0)
        {
            PollTask.toggled = !PollTask.toggled;
        }

        return flags;
    }
    
    /**
     * Returns true at the first condition that evaluates to TRUE; null and false count as no
     * match, and an empty list gives false. At a non-zero depth, only the first condition is
     * evaluated.
     */
    private static boolean anyMatch(final List<TargetingCondition> conditions, final SessionState context) {
        boolean shouldReturn = StackTracker.depth != 0;
        for (final TargetingCondition condition : conditions) {
            final Boolean match = condition.evaluate(context);
            
            if (match != null && match){
                return true;
            }
            if(shouldReturn) {
                break;
            }
        }
        return false;
    }
    
    /**
     * A null or empty list gives true, and any condition that evaluates to null or false gives
     * false. At a non-zero depth, only the first condition is evaluated.
     */
    private static boolean allMatch(final List<TargetingCondition> conditions, final SessionState context) {
        boolean shouldReturn = StackTracker.depth != 0;
        if (conditions == null) {
            return true;
        }
        for (final TargetingCondition condition : conditions) {
            final Boolean match = condition.evaluate(context);
            if (match == null || !match) {
                return false;
            }
            if(shouldReturn) {
                break;
            }
        }
        return true;
    }

    public boolean isPreviewEnabled() {
        return getCurrent().previewEnabled;
    }

    public boolean isAllMatched() {
        return getCurrent().allMatched;
    }

    public boolean isAnyMatched() {
        return getCurrent().anyMatched;
    }
}
