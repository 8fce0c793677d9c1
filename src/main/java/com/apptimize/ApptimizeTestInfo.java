/*
 * Immutable value object handed to apps for one test enrollment. The package-private constructor
 * fills every field and the public getters only read them.
 */
package com.apptimize;

import java.util.Date;

/**
 * What an app may read about a test this user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    /**
     * Returned by getEnrolledVariantId; boxed, so it is null whenever the constructor was given
     * null.
     */
    private final Long variantId;
    private final String variantLabel;
    private final String variantName;
    private final Long testId;
    /**
     * getEnrolledDate and getLatestEnrolledDate return the stored Date objects themselves, not
     * copies.
     */
    private final Date enrolledDate;
    private final Date latestEnrolledDate;
    private final boolean participated;
    private final int cycle;
    private final int variantIndex;
    private final int timesParticipated;
    private final String userId;
    private final String customerUserId;

    /**
     * Stores every argument exactly as given, with no checks, so nulls in the String, Long or Date
     * parameters reach the getters unchanged.
     */
    ApptimizeTestInfo(final String testName, final Long variantId, final String variantLabel,
                      final String variantName, final Long testId, final Date enrolledDate,
                      final Date latestEnrolledDate, final boolean participated, final int cycle,
                      final int variantIndex, final int timesParticipated, final String userId,
                      final String customerUserId) {
        this.testName = testName;
        this.variantId = variantId;
        this.variantLabel = variantLabel;
        this.variantName = variantName;
        this.testId = testId;
        this.enrolledDate = enrolledDate;
        this.latestEnrolledDate = latestEnrolledDate;
        this.participated = participated;
        this.cycle = cycle;
        this.variantIndex = variantIndex;
        this.timesParticipated = timesParticipated;
        this.userId = userId;
        this.customerUserId = customerUserId;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    public Long getEnrolledVariantId() {
        return variantId;
    }

    public String getEnrolledVariantLabel() {
        return variantLabel;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    public Date getEnrolledDate() {
        return enrolledDate;
    }

    public Date getLatestEnrolledDate() {
        return latestEnrolledDate;
    }

    /**
     * Reports the flag passed as participated; getTimesParticipated is a separate count that is
     * stored without being checked against this flag.
     */
    public boolean userHasParticipated() {
        return participated;
    }

    public int getCycle() {
        return cycle;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    public int getTimesParticipated() {
        return timesParticipated;
    }

    public String getUserId() {
        return userId;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }
}
