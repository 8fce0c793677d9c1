/*
 * Immutable value for one test enrollment that also acts as a node of the config tree. Its
 * targeting conditions come from the any and all rule sets, its children are the variant's nodes,
 * and accepts hands the enrollment to a matcher, whose answer tells the tree walk whether to
 * descend into those nodes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The variant of a test that the user is enrolled in, with the nodes that the variant sets.
 */
public class Enrollment implements ConfigSource, ConfigNode {
    private final AnyRules anyRules;
    private final AllRules allRules;
    private final long testId;
    private final Long variantId;
    private final String testName;
    private final String variantLabel;
    private final String variantName;
    private final List<Node> nodes;
    private final Long enrolledTime;
    private final int cycle;
    private final int variantIndex;

    public Enrollment(final AnyRules anyRules, final AllRules allRules, final long testId,
                      final Long variantId, final String testName, final String variantLabel,
                      final String variantName, final List<Node> nodes, final Long enrolledTime,
                      final int cycle, final int variantIndex) {
        this.anyRules = anyRules;
        this.allRules = allRules;
        this.testId = testId;
        this.variantId = variantId;
        this.testName = testName;
        this.variantLabel = variantLabel;
        this.variantName = variantName;
        // The list is copied before it is wrapped, so later changes to the caller's list never
        // reach this enrollment; a null list throws NullPointerException here.
        this.nodes = Collections.unmodifiableList(new ArrayList<Node>(nodes));
        this.enrolledTime = enrolledTime;
        this.cycle = cycle;
        this.variantIndex = variantIndex;
    }

    /**
     * Boxes the primitive id, so this never returns null, unlike getVariantId, which returns
     * whatever Long was passed in.
     */
    public Long getTestId() {
        return testId;
    }

    public Long getVariantId() {
        return variantId;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantLabel() {
        return variantLabel;
    }

    public String getVariantName() {
        return variantName;
    }

    public List<Node> getNodes() {
        return nodes;
    }

    /** When the user was enrolled, or null if not known. */
    public Long getEnrolledTime() {
        return enrolledTime;
    }

    public int getCycle() {
        return cycle;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    AnyRules getAnyRules() {
        return anyRules;
    }

    AllRules getAllRules() {
        return allRules;
    }

    @Override
    public List<TargetingCondition> getAnyConditions() {
        // Both condition lists come straight from the rule sets given to the constructor, which
        // does not check them for null.
        return anyRules.getConditions();
    }

    @Override
    public List<TargetingCondition> getAllConditions() {
        return allRules.getConditions();
    }

    @Override
    public boolean accepts(final ConditionMatcher matcher) {
        // Double dispatch: the matcher's overload for enrollments decides, and a false result
        // makes ExperimentManager's walk skip this enrollment's nodes.
        return matcher.accepts(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // A read-only view typed as ConfigNode over the already read-only node list; this compiles
        // only because Node is a ConfigNode.
        return Collections.<ConfigNode>unmodifiableList(nodes);
    }
}
