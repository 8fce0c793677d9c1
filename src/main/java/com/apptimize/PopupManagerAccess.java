/*
 * Has only a private constructor, so no instance can be created outside this class.
 */
package com.apptimize;

/**
 * Marker argument of the constructors that PopupManager reaches.
 */
final class PopupManagerAccess {
    private PopupManagerAccess() {
    }
}
