/*
 * Two constants only, with IMMEDIATE first in declaration order, which ordinal and compareTo
 * follow.
 */
package com.apptimize;

/** Whether a recorded event is written to the database at once or with the next batch. */
enum SendPriority {
    IMMEDIATE,
    DEFERRED
}
