package com.apptimize;

/**
 * A builder whose chained calls return ChainableBuilder.
 */
public class ChainableBuilder extends BaseBuilder<ChainableBuilder> {

    protected ChainableBuilder(EventType type) {
        super(type);
    }

    /**
     * Returns this builder with its concrete type.
     */
    @Override
    public ChainableBuilder self() {
        return this;
    }
}
