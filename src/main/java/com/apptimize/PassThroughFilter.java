package com.apptimize;

class PassThroughFilter extends StackTracker<Enrollment, Enrollment> {

    public PassThroughFilter() {
        super(Enrollment.class, null);
    }

    @Override
    protected Enrollment evaluate(final Enrollment input) {
        return input;
    }

}
