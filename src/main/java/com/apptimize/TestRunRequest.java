package com.apptimize;

/**
 * Marks a value that asks for a test to be run (a code block) rather than read.
 */
interface TestRunRequest {
}
