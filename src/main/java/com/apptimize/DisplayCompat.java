package com.apptimize;

import android.graphics.Point;
import android.view.Display;

/**
 * Fills the given Point with the display's real size by calling Display.getRealSize.
 */
class DisplayCompat {

    public static void getRealScreenSize(Display display, Point p) {
        display.getRealSize(p);
    }
}
