/*
 * Eight kinds that AttributeStore keys its per-kind maps by; CUSTOM is read apart from all the
 * others.
 */
package com.apptimize;

/**
 * The kinds of attributes the store keeps for the user, each in its own map.
 */
public enum Attribute {
    CUSTOM,
    RESERVED,
    CONFIG,
    PARTICIPATION,
    USER_PROPERTIES,
    USER_GROUPS,
    USER_SEGMENTS,
    USER_TRAITS
}
