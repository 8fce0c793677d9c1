/*
 * Adds a direct query, isInBackground, on top of the listener registration from
 * AppStateObservable.
 */
package com.apptimize;

/**
 * Knows whether the app is in the background and tells listeners when that changes.
 */
interface AppStateProvider extends AppStateObservable {
    boolean isInBackground();
}
