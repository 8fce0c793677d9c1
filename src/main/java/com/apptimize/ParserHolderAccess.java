/*
 * Has only a private constructor, so no instance can be created outside this class.
 */
package com.apptimize;

/**
 * Marker argument of the constructor that callers of ParserHolder use in place of the private one.
 */
final class ParserHolderAccess {
    private ParserHolderAccess() {
    }
}
