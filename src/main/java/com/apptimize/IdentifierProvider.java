/*
 * Gives the package name of the application context, the same whichever Context is passed.
 */
package com.apptimize;

import android.content.Context;

/**
 * The identifier of the app the SDK runs in.
 */
final class IdentifierProvider {
    private IdentifierProvider() {
    }

    static String getIdentifier(Context context) {
        return context.getApplicationContext().getPackageName();
    }
}
