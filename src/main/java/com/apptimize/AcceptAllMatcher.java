/*
 * Supplies a default for every accepts overload of ConditionMatcher, each returning true, so a
 * subclass overrides only the node kinds it wants to stop or inspect. A node calls back into the
 * overload for its own type from its accepts(matcher), as Action does, so the matcher is picked by
 * the node's runtime type.
 */
package com.apptimize;

/**
 * Base of the config-tree visitors: every kind of node is accepted (the walk continues) unless a
 * subclass says otherwise.
 */
abstract class AcceptAllMatcher implements ConditionMatcher {
    @Override
    public boolean accepts(final Criteria criteria) {
        return true;
    }

    @Override
    public boolean accepts(final EventBatch batch) {
        return true;
    }

    @Override
    public boolean accepts(final PayloadConfig config) {
        return true;
    }

    @Override
    public boolean accepts(final Action action) {
        return true;
    }

    @Override
    public boolean accepts(final Enrollment enrollment) {
        return true;
    }

    @Override
    public boolean accepts(final Node node) {
        return true;
    }

    @Override
    public boolean accepts(final ExperimentConfig config) {
        return true;
    }

    @Override
    public boolean accepts(final Filter filter) {
        return true;
    }
}
