/*
 * The operators that a targeting condition can apply.
 */
package com.apptimize;

enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    SEGMENT_MATCHES,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    RESULT_UNKNOWN,
    RESULT_KNOWN,
    IS_NULL,
    IS_NOT_NULL,
    HAS_KEY,
    LACKS_KEY,
    IS_OPERATOR,
    IS_NOT_OPERATOR,
    UNKNOWN;

    /**
     * Matches the exact, case-sensitive constant name. Null or unrecognized text returns UNKNOWN
     * instead of throwing as valueOf would.
     */
    static Operator fromString(final String value) {
        for (final Operator operator : values()) {
            if (operator.name().equals(value)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
