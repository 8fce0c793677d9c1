/*
 * Reads the smallest screen width, in dp, from an Android Configuration.
 */
package com.apptimize;

import android.content.res.Configuration;

class ScreenWidthUtils {
    public static int getSmallestScreenWidthDp(Configuration configuration) {
        return configuration.smallestScreenWidthDp;
    }
}
