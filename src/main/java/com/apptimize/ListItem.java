/*
 * Wraps one RemoteConfig bundle; the constructor stores the reference as given.
 */
package com.apptimize;

/**
 * One group of change sets of a {@link ListSetting}.
 */
class ListItem {
    final RemoteConfig bundle;

    ListItem(final RemoteConfig bundle) {
        this.bundle = bundle;
    }
}
