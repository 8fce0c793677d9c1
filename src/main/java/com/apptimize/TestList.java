package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the server sent for the user: the config tree that the experiment manager walks (tests, bucketed
 * payloads and their nodes) and the values it sets directly by key ({@link ConfigItem}s).
 */
final class TestList implements TestSource {
    private final List<ConfigNode> roots;
    private final List<ConfigItem> items;
    private final int eventCount;

    TestList(List<? extends ConfigNode> roots, int eventCount) {
        this(roots, Collections.<ConfigItem>emptyList(), eventCount);
    }

    TestList(List<? extends ConfigNode> roots, List<ConfigItem> items, int eventCount) {
        this.roots = Collections.unmodifiableList(new ArrayList<ConfigNode>(roots));
        this.items = Collections.unmodifiableList(new ArrayList<ConfigItem>(items));
        this.eventCount = eventCount;
    }

    List<ConfigNode> getRoots() {
        return roots;
    }

    List<ConfigItem> getItems() {
        return items;
    }

    Enrollment getTest(long testId) {
        for (Enrollment test : getAllTests()) {
            if (test.getTestId() == testId) {
                return test;
            }
        }
        return null;
    }

    /**
     * @return every test of the tree, depth-first
     */
    List<Enrollment> getAllTests() {
        final List<Enrollment> tests = new ArrayList<Enrollment>();
        collect(roots, tests);
        return Collections.unmodifiableList(tests);
    }

    private static void collect(List<ConfigNode> nodes, List<Enrollment> tests) {
        for (ConfigNode node : nodes) {
            if (node instanceof Enrollment) {
                tests.add((Enrollment) node);
            }
            collect(node.getChildren(), tests);
        }
    }

    /**
     * @return a list holding these roots and items, a root test replaced by the given one of its id, the given
     * ones joined
     */
    TestList merge(TestList other) {
        final List<ConfigNode> merged = new ArrayList<ConfigNode>();
        for (ConfigNode root : roots) {
            if (!(root instanceof Enrollment) || other.findRoot(((Enrollment) root).getTestId()) == null) {
                merged.add(root);
            }
        }
        merged.addAll(other.roots);
        final List<ConfigItem> joined = new ArrayList<ConfigItem>(items);
        joined.addAll(other.items);
        return new TestList(merged, joined, Math.max(eventCount, other.eventCount));
    }

    private Enrollment findRoot(long testId) {
        for (ConfigNode root : roots) {
            if (root instanceof Enrollment && ((Enrollment) root).getTestId() == testId) {
                return (Enrollment) root;
            }
        }
        return null;
    }

    @Override
    public int getEventCount() {
        return eventCount;
    }

    @Override
    public List<Enrollment> getTestedTests() {
        return getAllTests();
    }
}
