/*
 * Both visitors returned by getMatchers write into one shared ConfigBuilder, and applyTo builds
 * from that same builder. So applyTo belongs after the walk that used the matchers. Otherwise the
 * config gets only what the builder held at construction.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.List;

/**
 * Loads the SDK parameters from the actions of the config tree while the experiment manager walks it: each action's
 * parameters are merged over the defaults ({@link SdkParametersCallback}), and the name of each action the user is
 * eligible for is put among the extras ({@link ActionHandler}). What they built becomes the options of the store's
 * config, which the conditions and the config's value source read.
 */
final class SdkParametersLoader {
    /**
     * The two visitors share this builder, so an action the walk never reaches leaves the defaults
     * in place.
     */
    private final ConfigBuilder builder = ConfigBuilder.defaults();
    private final SdkParametersCallback parameters = new SdkParametersCallback(this, builder);
    private final ActionHandler actions = new ActionHandler(builder);

    SdkParametersLoader(EligibilityFilter eligible) {
        // The filter is installed on the action handler, which uses it to decide which action
        // names reach the extras.
        ActionHandler.setEligible(actions, eligible);
    }

    /**
     * @return the walk's visitors, in their order: an action's parameters, then its name
     */
    List<ConditionMatcher> getMatchers() {
        return Arrays.<ConditionMatcher>asList(parameters, actions);
    }

    /**
     * Hands the parameters that the walk loaded to the config, as its options.
     */
    void applyTo(ExperimentConfig config) {
        // Builds from whatever the builder holds at the moment of the call, so each call reflects
        // the walk so far.
        config.setOptions(builder.build());
    }
}
