/*
 * A marker interface with no methods; implementing it adds no behaviour.
 */
package com.apptimize;

public interface Provider {
}
