/*
 * Converts between CharSequence values and JSON strings, writing null as an empty string and
 * reading a string back as itself.
 */
package com.apptimize;

public class StringConverter implements Converter<String, CharSequence> {
    @Override
    public String toJson(CharSequence sequence) {
        if (sequence == null) {
            // A null therefore reads back as an empty string, not null.
            return "";
        }
        return sequence.toString();
    }

    @Override
    public CharSequence fromJson(String string) {
        return string;
    }

    @Override
    public Class<String> getSourceClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetClass() {
        return CharSequence.class;
    }
}
