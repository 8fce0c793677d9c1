package com.apptimize;

class ActionHandler extends AcceptAllMatcher {
    private final ConfigBuilder dispatcher;
    private EligibilityFilter enabled;

    public ActionHandler(ConfigBuilder dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public boolean accepts(Action action) {
        if (this.enabled.getCurrent().booleanValue()) {
            this.dispatcher.putExtra(action.getName());
        }
        return true;
    }

    static EligibilityFilter setEnabled(ActionHandler handler, EligibilityFilter enabled) {
        handler.enabled = enabled;
        return enabled;
    }
}
