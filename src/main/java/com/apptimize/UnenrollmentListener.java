package com.apptimize;

/**
 * Listener notified when the user is unenrolled.
 */
public interface UnenrollmentListener
{
    /**
     * Called when the user is unenrolled.
     */
    void onUnenrolled(Enrollment enrollment);

    /**
     * Called when the user is unenrolled, with the reason for it.
     * @param reason The reason for the unenrollment.
     */
    void onUnenrolledWithReason(Enrollment enrollment, Apptimize.UnenrollmentReason reason);
}
