/*
 * Base for tasks behind public SDK calls; each instance captures its name from
 * MethodTracer.callerTag when it is constructed.
 */
package com.apptimize;

/**
 * A task behind a public SDK call, named after its caller for tracing.
 */
abstract class ApptimizeTask extends PollTask {
    static boolean branchToggle;
    static boolean toggle;

    private final String name = MethodTracer.callerTag(this);

    public String getName() {
        return name;
    }
}
