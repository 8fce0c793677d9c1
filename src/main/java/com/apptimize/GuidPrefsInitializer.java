/*
 * Migration step that makes sure a GUID exists. It reads a stored string from the source
 * preferences and, when none is there, creates a random UUID and puts it into the destination
 * editor. The chosen value, old or new, is left in the AtomicReference the caller supplied, which
 * is how the result leaves this class. Nothing here commits the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class GuidPrefsInitializer implements SharedPreferencesMigrator {
    /**
     * Shared with the caller; after migrate it holds either the stored GUID or the newly generated
     * one.
     */
    final AtomicReference fakeGuid;
    private static final String[] strings;

    GuidPrefsInitializer(AtomicReference fakeGuid) {
        this.fakeGuid = fakeGuid;
    }

    @Override // com.apptimize.SharedPreferencesMigrator
    public void migrate(SharedPreferences source, SharedPreferences.Editor dest) {
        // Set unconditionally, so a null read replaces any earlier value before the check below.
        this.fakeGuid.set(source.getString(strings[1], null));
        // An existing GUID is kept and not written back to dest; only a newly generated one is
        // put, under strings[0].
        if (this.fakeGuid.get() == null) {
            this.fakeGuid.set(UUID.randomUUID().toString());
            dest.putString(strings[0], (String) this.fakeGuid.get());
        }
    }

    // Decodes the obfuscated string constants.
    static {
        // Two passes fill strings[0] and then strings[1]. Each character is XORed with one of five
        // keys chosen by position modulo 5, and each result is interned before the array is
        // published.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        outer:
        while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0 && position < end) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 108;
                                break;
                            case 1:
                                key = 8;
                                break;
                            case 2:
                                key = 127;
                                break;
                            case 3:
                                key = 27;
                                break;
                            default:
                                key = 88;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    state = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }
}
