/*
 * Static factory for the converter that turns drawable JSON values into entities, with the codec
 * inside it bound to the given collector.
 */
package com.apptimize;

/**
 * The converters that ImageLoader reads drawable values with.
 */
final class Converters {
    private Converters() {
    }

    /** Reads drawable values through the collector, which notes each URI they name. */
    static Converter<?, ?> forCollector(UriCollector collector) {
        return JsonEntityConverter.of(DrawableCodec.create(collector));
    }
}
