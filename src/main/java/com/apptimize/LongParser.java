/*
 * Parses text with Long.valueOf, which throws NumberFormatException for text that is not a valid
 * long.
 */
package com.apptimize;

final class LongParser implements ValueParser<Long> {
    @Override // com.apptimize.ValueParser
    public Long parse(String source) {
        return Long.valueOf(source);
    }
}
