/*
 * A matcher that accepts every action and merges each action's parameters into the shared builder.
 * Matching a sequence of actions therefore adds up all their parameters.
 */
package com.apptimize;

class SdkParametersCallback extends AcceptAllMatcher {
    final ConfigBuilder newSdkParametersBuilder;
    final SdkParametersLoader owner;

    SdkParametersCallback(SdkParametersLoader owner, ConfigBuilder newSdkParametersBuilder) {
        this.owner = owner;
        this.newSdkParametersBuilder = newSdkParametersBuilder;
    }

    @Override
    public boolean accepts(Action action) {

        newSdkParametersBuilder.merge(action.getParameters());
        // No action is ever rejected.
        return true;
    }
}
