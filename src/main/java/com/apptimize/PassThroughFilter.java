/*
 * A StackTracker over Enrollment whose converted value is the entered Enrollment itself; before
 * any is entered, the value is null.
 */
package com.apptimize;

class PassThroughFilter extends StackTracker<Enrollment, Enrollment> {

    public PassThroughFilter() {
        super(Enrollment.class, null);
    }

    @Override
    protected Enrollment convert(final Enrollment input) {
        return input;
    }

}
