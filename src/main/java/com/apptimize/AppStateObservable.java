/*
 * Lets a component register an AppStateListener for foreground and background changes.
 */
package com.apptimize;

public interface AppStateObservable {
    void addListener(AppStateListener listener);
}
