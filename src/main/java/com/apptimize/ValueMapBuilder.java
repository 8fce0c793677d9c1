/*
 * Turns configured settings into enrollment snapshots and experiment values. buildValues turns one
 * setting into a list of nodes, chosen by the setting's runtime type. buildEntity wraps that list
 * in an Enrollment with default rules and the setting's id, and buildEntry pairs it with the
 * item's source as a Snapshot. putById, putNamed and collectByNames store the results in maps,
 * skipping any setting that produces no value.
 */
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
        // Two slots: the first pass takes the default branch and fills slot 0, then case 0 fills
        // slot 1 and publishes the array.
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

    /**
     * Keyed by the setting's id, so a second item with the same id replaces the first. Items whose
     * setting yields no value leave the map as it was.
     */
    public static void putById(ConfigItem item, Map<Long, Snapshot> results) {
        long id = item.settings.getId();

        Snapshot valueForId = buildEntry(item);
        if (valueForId == null) {
            // ignore this edge case
            return;
        }
        results.put(id, valueForId);
    }

    /**
     * Both maps are keyed by the first node's own key, not by item.key, and valueIds records the
     * setting id for that key. Nothing is written unless the first node is an ExperimentValue.
     */
    public static void putNamed(ConfigItem item, Map<String, ExperimentValue> experimentValues, Map<String, Long> valueIds) {
        String key = item.key;
        long id = item.settings.getId();
        Snapshot valueForId = buildEntry(item);
        // An empty node list also skips, for example a list setting whose groups hold no rules.
        if (valueForId == null || valueForId.enrollment.getNodes().isEmpty()) {
            // ignore this edge case
            return;
        }

        Node value = valueForId.enrollment.getNodes().get(0);
        if (value instanceof ExperimentValue) {
            ExperimentValue cast = (ExperimentValue) value;
            experimentValues.put(cast.getKey(), cast);
            valueIds.put(cast.getKey(), id);
        }
    }

    /**
     * Returns null when the setting has no value, so callers must check before use.
     */
    public static Snapshot buildEntry(ConfigItem item) {
        Enrollment entity = buildEntity(item.settings, item.key);
        if (entity == null) {
            // ignore this edge case
            return null;
        }

        return new Snapshot(
            entity,
                item.source
        );
    }

    private static Enrollment buildEntity(Setting setting, String key) {
        long id = setting.getId();
        // The name is STRINGS[0] followed by the id in decimal; for id 42 that is STRINGS[0] +
        // "42".
        String name = STRINGS[0] + String.valueOf(id);
        List<Node> value = buildValues(setting, key);
        if (value == null) {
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
                value,
                null,
                1,
                1
        );
    }


    /**
     * Picks a node type by the setting's runtime type. Scoped, string, int and double settings
     * give a one-element list. A null string, int or double value gives null; the scoped value is
     * passed on unchecked. A list setting gives a flat list, which may be empty. Any other type
     * throws IllegalArgumentException.
     */
    public static List<Node> buildValues(Setting setting, String key) {
        if (setting instanceof ScopedSetting) {
            ScopedSetting cast = (ScopedSetting) setting;
            return Collections.<Node>singletonList(
                    new ScopedNode(
                            key,
                            cast.getValue(),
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
            ListSetting cast = (ListSetting) setting;
            List<Node> original = new ArrayList<Node>();

            // Flattens every rule of every group, in order; two groups with 2 and 3 rules give 5
            // JsonUpdate nodes.
            for (ListItem listItem : cast.getGroups()) {

                for (EventBundle action : listItem.bundle.rules) {

                    original.add(new JsonUpdate(
                            action,
                            AnyRules.DEFAULT,
                            AllRules.DEFAULT
                    ));
                }
            }
            return original;
        }

        // Also reached for a null setting, since null matches none of the instanceof checks.
        throw new IllegalArgumentException(STRINGS[1]);
    }

    /**
     * Returns an empty map unless the section's root is an EntryList. An entry is skipped if its
     * name is not in byName, if its setting is null, or if its node list is null or empty. Only
     * the first node counts, and a later entry whose node has the same key overwrites an earlier
     * one. An entry whose setting is of an unknown type makes buildValues throw, and the exception
     * reaches the caller.
     */
    public static Map<String, ExperimentValue> collectByNames(SettingsSection section, Set<String> byName) {
        Map<String, ExperimentValue> original = new HashMap<String, ExperimentValue>();
        if (section.getRoot() instanceof EntryList) {
            EntryList entryList = (EntryList) section.getRoot();

            for (Entry entry : entryList.getEntries()) {
                if (byName.contains(entry.getName())) {
                    Setting setting = entry.getSetting();
                    List<Node> values = setting != null ? buildValues(setting, entry.getName()) : null;
                    if (values != null && !values.isEmpty()) {
                        Node value = values.get(0);
                        if (value instanceof ExperimentValue) {
                            ExperimentValue cast = (ExperimentValue) value;
                            original.put(cast.getKey(), cast);
                        }
                    }
                }
            }
        }
        return original;
    }
}
