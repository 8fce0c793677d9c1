package com.apptimize;

import java.util.Comparator;

/**
 * Orders strings as dotted versions; equal strings (ignoring case) are equal, and strings that are not
 * versions fall back to their case-insensitive order.
 */
class VersionComparator implements Comparator<String> {
    @Override
    public int compare(final String first, final String second) {
        if (first.equalsIgnoreCase(second)) {
            return 0;
        }
        try {
            return TargetingCondition.compareVersions(first, second);
        } catch (NumberFormatException e) {
            return first.compareToIgnoreCase(second);
        }
    }
}
