package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueMapBuilder {
    private static final String[] STRINGS;

    // Decodes the string constants of this class.
    static {
        String[] strings = new String[2];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0 && pos < end) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 20;
                                break;
                            case 1:
                                key = 106;
                                break;
                            case 2:
                                key = 123;
                                break;
                            case 3:
                                key = 42;
                                break;
                            default:
                                key = 11;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String value = new String(buffer).intern();
                    int at = end;
                    switch (current) {
                        case 0:
                            target[index] = value;
                            STRINGS = strings;
                            break decode;
                        default:
                            target[index] = value;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    public static void putById(ConfigItem item, Map<Long, Snapshot> results) {
        long id = item.settings.getId();

        Snapshot snapshot = buildEntry(item);
        if (snapshot == null) {
            // ignore this edge case
            return;
        }
        results.put(id, snapshot);
    }

    public static void putNamed(ConfigItem item, Map<String, ExperimentValue> experimentValues, Map<String, Long> valueIds) {
        long id = item.settings.getId();
        Snapshot snapshot = buildEntry(item);
        if (snapshot == null || snapshot.enrollment.getNodes().isEmpty()) {
            // ignore this edge case
            return;
        }

        Node node = snapshot.enrollment.getNodes().get(0);
        if (node instanceof ExperimentValue) {
            ExperimentValue experimentValue = (ExperimentValue) node;
            experimentValues.put(experimentValue.getKey(), experimentValue);
            valueIds.put(experimentValue.getKey(), id);
        }
    }

    public static Snapshot buildEntry(ConfigItem item) {
        Enrollment enrollment = buildEntity(item.settings, item.key);
        if (enrollment == null) {
            // ignore this edge case
            return null;
        }

        return new Snapshot(
            enrollment,
                item.source
        );
    }

    private static Enrollment buildEntity(Setting setting, String key) {
        long id = setting.getId();
        String name = STRINGS[0] + String.valueOf(id);
        List<Node> nodes = buildValues(setting, key);
        if (nodes == null) {
            // ignore this edge case
            return null;
        }

        return new Enrollment(
                AnyRules.DEFAULT,
                AllRules.DEFAULT,
                id,
                null,
                key,
                null,
                name,
                nodes,
                null,
                1,
                1
        );
    }


    public static List<Node> buildValues(Setting setting, String key) {
        if (setting instanceof ScopedSetting) {
            ScopedSetting scopedSetting = (ScopedSetting) setting;
            return Collections.<Node>singletonList(
                    new ScopedNode(
                            key,
                            scopedSetting.getValue(),
                            false,
                            AnyRules.DEFAULT,
                            AllRules.DEFAULT
                    )
            );
        }
        if (setting instanceof StringSetting) {
            String value = ((StringSetting) setting).getValue();
            if (value == null) {
                return null;
            }

            return Collections.<Node>singletonList(
                new StringNode(
                        key,
                        value,
                        false,
                        AnyRules.DEFAULT,
                        AllRules.DEFAULT
                )
            );
        }
        if (setting instanceof IntSetting) {
            Integer value = ((IntSetting) setting).getValue();
            if (value == null) {
                return null;
            }

            return Collections.<Node>singletonList(
                new IntNode(
                        key,
                        value,
                        false,
                        AnyRules.DEFAULT,
                        AllRules.DEFAULT
                )
            );
        }
        if (setting instanceof DoubleSetting) {
            Double value = ((DoubleSetting) setting).getValue();
            if (value == null) {
                return null;
            }

            return Collections.<Node>singletonList(
                new DoubleNode(
                        key,
                        value,
                        false,
                        AnyRules.DEFAULT,
                        AllRules.DEFAULT
                )
            );
        }
        if (setting instanceof ListSetting) {
            ListSetting listSetting = (ListSetting) setting;
            List<Node> nodes = new ArrayList<Node>();

            for (ListItem listItem : listSetting.getGroups()) {

                for (EventBundle action : listItem.bundle.rules) {

                    nodes.add(new JsonUpdate(
                            action,
                            AnyRules.DEFAULT,
                            AllRules.DEFAULT
                    ));
                }
            }
            return nodes;
        }

        throw new IllegalArgumentException(STRINGS[1]);
    }

    public static Map<String, ExperimentValue> collectByNames(SettingsSection section, Set<String> names) {
        Map<String, ExperimentValue> experimentValues = new HashMap<String, ExperimentValue>();
        if (section.getRoot() instanceof EntryList) {
            EntryList entryList = (EntryList) section.getRoot();

            for (Entry entry : entryList.getEntries()) {
                if (names.contains(entry.getName())) {
                    Setting setting = entry.getSetting();
                    List<Node> values = setting != null ? buildValues(setting, entry.getName()) : null;
                    if (values != null && !values.isEmpty()) {
                        Node value = values.get(0);
                        if (value instanceof ExperimentValue) {
                            ExperimentValue experimentValue = (ExperimentValue) value;
                            experimentValues.put(experimentValue.getKey(), experimentValue);
                        }
                    }
                }
            }
        }
        return experimentValues;
    }
}
