package com.apptimize;

/**
 * Two strings read together, such as the stacks of the main and the dispatcher thread.
 */
final class ValuePair {
    final String first;
    final String second;

    ValuePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
