/*
 * Orders threads by the ids that ThreadTracker reports for them, using those ids' own compareTo.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread>
{
    @Override
    public int compare(final Thread lhs, final Thread rhs) {
        return ThreadTracker.getThreadId(lhs).compareTo(ThreadTracker.getThreadId(rhs));
    }
}
