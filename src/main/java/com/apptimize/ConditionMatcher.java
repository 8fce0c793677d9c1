/*
 * Declares one overloaded accepts predicate for each config or data element type, so an
 * implementation decides acceptance separately for each kind.
 */
package com.apptimize;

public interface ConditionMatcher {
    boolean accepts(Criteria criteria);
    boolean accepts(EventBatch batch);
    boolean accepts(PayloadConfig config);
    boolean accepts(Action action);
    boolean accepts(Enrollment enrollment);
    boolean accepts(Node node);
    boolean accepts(ExperimentConfig config);
    boolean accepts(Filter filter);
}
