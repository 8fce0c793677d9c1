/*
 * The tags are the simple names of Enrollment and Snapshot, fixed when this class is initialized.
 */
package com.apptimize;

/**
 * Log tags shared by the classes that process enrollments and snapshots.
 */
final class LogTags {
    static final String ENROLLMENT = Enrollment.class.getSimpleName();
    static final String SNAPSHOT = Snapshot.class.getSimpleName();

    private LogTags() {
    }
}
