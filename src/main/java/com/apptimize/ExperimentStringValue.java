/*
 * Implemented by values that can expose their server string for matching.
 */
package com.apptimize;

/**
 * A value whose server side is a string that a variable's string parameter must match.
 */
interface ExperimentStringValue {
    String getStringValue();
}
