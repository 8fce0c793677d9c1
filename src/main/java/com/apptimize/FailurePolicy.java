/*
 * Two choices, strict or lenient, for how a failed fetch is treated.
 */
package com.apptimize;

/**
 * What a failed content fetch means for the callback waiting on it.
 */
enum FailurePolicy {
    STRICT,
    LENIENT
}
