/*
 * Static helper that returns the display's current rotation constant.
 */
package com.apptimize;

import android.view.Display;

class DisplayRotation {
    public static int getRotation(Display display) {
        return display.getRotation();
    }
}
