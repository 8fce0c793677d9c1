/*
 * An immutable pair of an enrollment and its SourceInfo. create starts with no source. update
 * replaces the enrollment and carries the previous source forward, so a source set once survives
 * later updates.
 */
package com.apptimize;

/**
 * An enrollment as recorded while processing the config, with where it came from.
 */
public class Snapshot {
    public final Enrollment enrollment;
    public final SourceInfo source;

    public Snapshot(final Enrollment enrollment, final SourceInfo source) {
        this.enrollment = enrollment;
        this.source = source;
    }

    public static Snapshot create(final Enrollment enrollment) {
        return new Snapshot(enrollment, null);
    }

    /** The given enrollment, keeping the source recorded before. */
    public static Snapshot update(final Enrollment enrollment, final Snapshot previous) {
        // previous must not be null, but its source may be, as for a snapshot made by create.
        return new Snapshot(enrollment, previous.source);
    }
}
