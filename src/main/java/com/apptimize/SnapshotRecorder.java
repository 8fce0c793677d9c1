/*
 * Matcher that, while eligibility reads true, turns accepted enrollments into snapshots and
 * records the nodes of the current enrollment into collections supplied by the caller. A snapshot
 * is derived from the previous snapshot for the same test id when there is one, and the test id is
 * marked as recorded. Keyed experiment values are indexed by key along with their owning test id,
 * with duplicate keys warned about and reported. JSON update nodes add their source bundle to the
 * path entries. setEnrollment and setEligible must be called before either accepts method;
 * enrollments are always accepted, nodes get the base matcher's answer.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class SnapshotRecorder extends AcceptAllMatcher {
    /**
     * Only read here: snapshots from before this pass, keyed by test id.
     */
    private final Map<Long, Snapshot> previousSnapshots;
    private final Map<Long, Snapshot> snapshots;
    private final Set<Long> recordedIds;
    private final Map<String, ExperimentValue> keyedValues;
    private final Map<String, Long> keyOwners;
    private final List<EventBundle> pathEntries;
    private final SessionState state;
    private PassThroughFilter enrollment;
    private EligibilityFilter eligible;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int position = 0;
        while (position < chars.length) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        return new String(chars).intern();
    }

    public SnapshotRecorder(Map<Long, Snapshot> previousSnapshots, Map<Long, Snapshot> snapshots, Set<Long> recordedIds, Map<String, ExperimentValue> keyedValues, Map<String, Long> keyOwners, List<EventBundle> pathEntries, SessionState state) {
        this.previousSnapshots = previousSnapshots;
        this.snapshots = snapshots;
        this.recordedIds = recordedIds;
        this.keyedValues = keyedValues;
        this.keyOwners = keyOwners;
        this.pathEntries = pathEntries;
        this.state = state;
    }

    private void record(Enrollment enrollment) {
        Snapshot previous = this.previousSnapshots.get(enrollment.getTestId());
        Snapshot snapshot;
        // When the test already had a snapshot, Snapshot.update combines it with the enrollment;
        // otherwise a fresh snapshot is created.
        if (previous != null) {
            snapshot = Snapshot.update(enrollment, previous);
            if (EventRecord.debugMode) {
                snapshot = Snapshot.create(enrollment);
            }
        } else {
            snapshot = Snapshot.create(enrollment);
        }
        // Keyed by test id, so a second enrollment for the same test replaces the first snapshot;
        // recordedIds is a set and lists the id once.
        this.snapshots.put(enrollment.getTestId(), snapshot);
        this.recordedIds.add(enrollment.getTestId());
    }

    @Override
    public boolean accepts(Enrollment enrollment) {
        if (this.eligible.getCurrent().booleanValue()) {
            record(enrollment);
        }
        return true;
    }

    /**
     * Example: if a key was already registered by another value, a warning is logged, a DUPLICATE
     * error is reported and the owner check is skipped. Either way, the new value and this
     * enrollment's test id then overwrite the old entries, so the last value for a key wins.
     */
    private void register(Enrollment enrollment, Node node) {
        boolean debugMode = EventRecord.debugMode;
        if (node instanceof ExperimentValue) {
            ExperimentValue named = (ExperimentValue) node;
            String name = named.getKey();
            checkDuplicates: {
                if (this.keyedValues.containsKey(name)) {
                    if (named instanceof ScopedNode) {
                        Logger.warningAlways(LogTags.SNAPSHOT, strings[2] + Node.quote(name));
                        if (debugMode) {
                            Logger.warningAlways(LogTags.SNAPSHOT, strings[4] + Node.quote(name));
                        }
                    } else {
                        Logger.warningAlways(LogTags.SNAPSHOT, strings[4] + Node.quote(name));
                    }
                    this.state.getErrorReporter().report(ErrorCode.DUPLICATE);
                    if (!debugMode) {
                        break checkDuplicates;
                    }
                }
                // The key is new to keyedValues but already has an owning test id: a ScopedNode
                // logs one info message, and any other value logs a different one.
                if (this.keyOwners.containsKey(name)) {
                    if (named instanceof ScopedNode) {
                        Logger.infoAlways(LogTags.SNAPSHOT, strings[5] + Node.quote(name) + strings[1]);
                        if (!debugMode) {
                            break checkDuplicates;
                        }
                    }
                    Logger.infoAlways(LogTags.SNAPSHOT, strings[0] + Node.quote(name) + strings[3]);
                }
            }
            this.keyedValues.put(name, named);
            this.keyOwners.put(name, enrollment.getTestId());
            // Experiment values stop here, so below this point only JSON update nodes are handled.
            if (!debugMode) {
                return;
            }
        }
        if (node instanceof JsonUpdate) {
            this.pathEntries.add(((JsonUpdate) node).getSource());
        }
    }

    @Override
    public boolean accepts(Node node) {
        // Nodes are recorded only while an enrollment is current, and are attributed to that
        // enrollment's test id.
        if (this.enrollment.getCurrent() != null && this.eligible.getCurrent().booleanValue()) {
            register(this.enrollment.getCurrent(), node);
        }
        return super.accepts(node);
    }

    /**
     * Wires the filter whose current enrollment accepts(Node) attributes nodes to, and returns it
     * unchanged.
     */
    static PassThroughFilter setEnrollment(SnapshotRecorder recorder, PassThroughFilter enrollment) {
        recorder.enrollment = enrollment;
        return enrollment;
    }

    static EligibilityFilter setEligible(SnapshotRecorder recorder, EligibilityFilter eligible) {
        recorder.eligible = eligible;
        return eligible;
    }
}
