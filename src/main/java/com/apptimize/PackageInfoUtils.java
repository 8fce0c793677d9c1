/*
 * Reads an installed package's first-install time, in milliseconds, from Android PackageInfo.
 */
package com.apptimize;

import android.content.pm.PackageInfo;

class PackageInfoUtils {
    public static long getFirstInstallTime(PackageInfo packageInfo) {
        return packageInfo.firstInstallTime;
    }
}
