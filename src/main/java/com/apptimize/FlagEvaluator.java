package com.apptimize;

import java.util.List;

public class FlagEvaluator extends StackTracker<ConfigSource, FlagState> {

    private final SessionState config;

    public FlagEvaluator(final SessionState config) {
        super(ConfigSource.class, FlagState.initial());
        this.config = config;
    }
    @Override
    protected FlagState convert(final ConfigSource configSource) {
        int thisStrings = StackTracker.depth;

        final boolean a = anyMatch(configSource.getAnyConditions(), config);
        final boolean b = allMatch(configSource.getAllConditions(), config);
        // keep the current preview state unless the conditions decide it
        boolean previewEnabled = isPreviewEnabled();
        if (a) {
            previewEnabled = false;
        }
        // if neither matches, operate in preview mode
        if (!a && !b) {
            previewEnabled = true;
        }
        final FlagState flags = new FlagState(
                previewEnabled ? PreviewMode.ON : PreviewMode.OFF,
                a ? AnyMatchResult.MATCHED : AnyMatchResult.NOT_MATCHED,
                b ? AllMatchResult.MATCHED : AllMatchResult.NOT_MATCHED);

        if (thisStrings != 0)
        {
            PollTask.toggled = !PollTask.toggled;
        }

        return flags;
    }
    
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
