/*
 * Returns a new DefaultProvider as a Provider on each call.
 */
package com.apptimize;

public class DefaultFactory {
    public static Provider create() {
        return new DefaultProvider();
                
    }
}
