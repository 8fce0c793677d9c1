/*
 * Has only a private constructor and no members, so no instance can be made outside this class.
 */
package com.apptimize;

/**
 * Marker argument of the constructors that the server channel calls in place of a private one.
 */
final class ServerChannelAccess {
    private ServerChannelAccess() {
    }
}
