package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class SnapshotRecorder extends BaseListener2 {
    private final Map<Long, Snapshot> previousSnapshots;
    private final Map<Long, Snapshot> snapshots;
    private final Set<Long> recordedIds;
    private final Map<String, ExperimentValue> keyedValues;
    private final Map<String, Long> keyOwners;
    private final List<EventBundle> pathEntries;
    private final SessionState reporter;
    private PassThroughFilter session;
    private EligibilityFilter enabled;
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

    public SnapshotRecorder(Map<Long, Snapshot> previousSnapshots, Map<Long, Snapshot> snapshots, Set<Long> recordedIds, Map<String, ExperimentValue> keyedValues, Map<String, Long> keyOwners, List<EventBundle> pathEntries, SessionState reporter) {
        this.previousSnapshots = previousSnapshots;
        this.snapshots = snapshots;
        this.recordedIds = recordedIds;
        this.keyedValues = keyedValues;
        this.keyOwners = keyOwners;
        this.pathEntries = pathEntries;
        this.reporter = reporter;
    }

    private void record(Enrollment n) {
        Snapshot previous = this.previousSnapshots.get(n.getTestId());
        Snapshot snapshot;
        if (previous != null) {
            snapshot = Snapshot.update(n, previous);
            if (EventRecord.debugMode) {
                snapshot = Snapshot.create(n);
            }
        } else {
            snapshot = Snapshot.create(n);
        }
        this.snapshots.put(n.getTestId(), snapshot);
        this.recordedIds.add(n.getTestId());
    }

    @Override
    public boolean accepts(Enrollment n) {
        if (this.enabled.getCurrent().booleanValue()) {
            record(n);
        }
        return true;
    }

    private void register(Enrollment n, Node node) {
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
                    this.reporter.getErrorReporter().report(ErrorCode.DUPLICATE);
                    if (!debugMode) {
                        break checkDuplicates;
                    }
                }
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
            this.keyOwners.put(name, n.getTestId());
            if (!debugMode) {
                return;
            }
        }
        if (node instanceof JsonUpdate) {
            this.pathEntries.add(((JsonUpdate) node).getSource());
        }
    }

    @Override
    public boolean accepts(Node e) {
        if (this.session.getCurrent() != null && this.enabled.getCurrent().booleanValue()) {
            register(this.session.getCurrent(), e);
        }
        return super.accepts(e);
    }

    static PassThroughFilter setSession(SnapshotRecorder recorder, PassThroughFilter session) {
        recorder.session = session;
        return session;
    }

    static EligibilityFilter setEnabled(SnapshotRecorder recorder, EligibilityFilter enabled) {
        recorder.enabled = enabled;
        return enabled;
    }
}
