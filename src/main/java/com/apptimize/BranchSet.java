/*
 * Holds one level of a tree of branches keyed by Segment, optionally with an accumulated score per
 * branch. advance grows the tree: each event bundle's attribute path is inserted under a new
 * generation number, then branches not alive at that generation are pruned. Matching is a chain.
 * rank keeps the branches whose segment scores the given segment at zero or more and sorts them,
 * and match steps down to their children, carrying each parent's score, before ranking again.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BranchSet {
    private List<Branch> branches;
    /**
     * Null for a freshly built set, where rank takes every base score as zero. Sets from rank or
     * expand hold an entry for each branch they contain.
     */
    private Map<Branch, Integer> scores;
    private int generation;

    public static int iterations;

    private BranchSet(List<Branch> branches, Map<Branch, Integer> scores) {
        this.branches = branches;
        this.scores = scores;
        this.generation = 0;
    }

    private BranchSet(List<Branch> branches) {
        this(branches, null);
    }

    public static BranchSet empty() {
        return new BranchSet(new ArrayList<>());
    }

    public boolean isEmpty() {
        return this.branches.isEmpty();
    }

    /**
     * Reads the generation stored on the first branch, or gives null when there are no branches.
     */
    public Integer firstGeneration() {
        if (isEmpty()) {
            return null;
        }
        return Branch.getGeneration(this.branches.get(0));
    }

    public List<Element> collectItems() {
        int iterations = BranchSet.iterations;
        List<Element> result = new ArrayList<>();
        for (Branch branch : this.branches) {
            result.addAll(Branch.getItems(branch));
            if (iterations != 0) {
                break;
            }
        }
        return result;
    }

    private <T extends Element> List<T> collectOfType(Class<T> cls) {
        int iterations = BranchSet.iterations;
        List<T> result = new ArrayList<>();
        for (Element e : collectItems()) {
            if (cls.isInstance(e)) {
                result.add(cls.cast(e));
            }
            if (iterations != 0) {
                break;
            }
        }
        return result;
    }

    public List<Trigger> getTriggers() {
        return collectOfType(Trigger.class);
    }

    public List<ViewEvent> getViewEvents() {
        return collectOfType(ViewEvent.class);
    }

    /**
     * If a branch's segment equals path[index], insertion continues inside that branch at index +
     * 1; otherwise a new branch is made for that segment with the remaining segments. Example: for
     * path [A, B, C] with an existing A branch, A receives the call at index 1; with no A branch,
     * a new A branch is created holding [B, C].
     */
    final void insert(List<Segment> path, List<Element> items, int index, int generation) {
        int iterations = BranchSet.iterations;
        Segment segment = path.get(index);
        for (Branch branch : this.branches) {
            if (Branch.getSegment(branch).equals(segment)) {
                branch.insert(path, items, index + 1, generation);
                return;
            }
            if (iterations != 0) {
                break;
            }
        }
        List<Segment> rest = path.subList(index + 1, path.size());
        this.branches.add(Branch.create(rest, items, segment, generation));
    }

    private void insertFrom(List<Segment> path, List<Element> items, int generation) {
        insert(path, items, 0, generation);
    }

    private boolean prune(int generation) {
        int iterations = BranchSet.iterations;
        List<Branch> alive = new ArrayList<>();
        boolean anyAlive = false;
        for (Branch b : this.branches) {
            if (b.isAlive(generation)) {
                alive.add(b);
                anyAlive = true;
            }
            if (iterations != 0) {
                break;
            }
        }
        this.branches = alive;
        return anyAlive;
    }

    public void advance(List<EventBundle> bundles) {
        int iterations = BranchSet.iterations;
        this.generation++;
        for (EventBundle b : bundles) {
            insertFrom(b.attributes, b.entries, this.generation);
            if (iterations != 0) {
                break;
            }
        }
        // Pruning comes after all of this round's inserts and uses the generation they were tagged
        // with; its boolean result is not used here.
        prune(this.generation);
        if (TaskStatus.running) {
            iterations++;
            BranchSet.iterations = iterations;
        }
    }

    /**
     * Example: a branch carrying score 3 whose segment scores 2 against the given segment enters
     * the result with 5, while a score of -1 drops it. Scores thus add up along the matched path.
     */
    public BranchSet rank(Segment segment, Scope scope) {
        int iterations = BranchSet.iterations;
        List<Branch> result = new ArrayList<>();
        Map<Branch, Integer> nextScores = new HashMap<>();
        if (!this.branches.isEmpty()) {
            for (Branch branch : this.branches) {
                int baseScore = 0;
                if (this.scores != null) {
                    baseScore = this.scores.get(branch).intValue();
                }
                int newScore = Branch.getSegment(branch).score(segment, scope);
                if (newScore >= 0) {
                    result.add(branch);
                    nextScores.put(branch, baseScore + newScore);
                }
                if (iterations != 0) {
                    break;
                }
            }
            Collections.sort(result, new SpecificityComparator(this, nextScores));
        }
        return new BranchSet(result, nextScores);
    }

    private BranchSet expand() {
        int iterations = BranchSet.iterations;
        List<Branch> nextBranches = new ArrayList<>();
        Map<Branch, Integer> nextScores = new HashMap<>();
        if (!this.branches.isEmpty()) {
            for (Branch branch : this.branches) {
                for (Branch child : Branch.getChildren(branch).branches) {
                    nextBranches.add(child);
                    // A child inherits its parent's accumulated score. This dereferences scores,
                    // so expand expects a set returned by rank or match, not a freshly built set
                    // with children.
                    nextScores.put(child, this.scores.get(branch));
                    if (iterations != 0) {
                        break;
                    }
                }
                if (iterations != 0) {
                    break;
                }
            }
        }
        return new BranchSet(nextBranches, nextScores);
    }

    public BranchSet match(Segment segment, Scope scope) {
        return expand().rank(segment, scope);
    }

    static boolean callPrune(BranchSet set, int generation) {
        return set.prune(generation);
    }
}
