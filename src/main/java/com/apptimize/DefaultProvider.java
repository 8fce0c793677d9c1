/*
 * Implements Provider with no members of its own.
 */
package com.apptimize;

class DefaultProvider implements Provider {
}
