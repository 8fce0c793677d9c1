/*
 * Declares the baseline() method that every code-block test subclass must implement next to its
 * variant methods.
 */
package com.apptimize;

/**
 * A code-block test: an app subclasses it with baseline() and one public no-argument method per variant,
 * named as the variant; Apptimize.runTest runs the method of the variant this user is in.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
