/*
 * Matcher that, while the eligibility filter currently reads true, adds each action's name as an
 * extra on the shared config builder; it accepts every action either way.
 */
package com.apptimize;

class ActionHandler extends AcceptAllMatcher {
    private final ConfigBuilder builder;
    private EligibilityFilter eligible;

    public ActionHandler(ConfigBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean accepts(Action action) {
        if (this.eligible.getCurrent().booleanValue()) {
            this.builder.putExtra(action.getName());
        }
        return true;
    }

    /**
     * Must run before accepts, which dereferences this field; the filter is returned unchanged.
     */
    static EligibilityFilter setEligible(ActionHandler handler, EligibilityFilter eligible) {
        handler.eligible = eligible;
        return eligible;
    }
}
