/*
 * Two-way hook between a drawable resolver and a view: the resolver reads getCurrent and delivers
 * its result through onDrawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Given the drawable that a JsonEntity resolves to; it tells the drawable the View shows now, which a state
 * list keeps in its overridden states.
 */
interface DrawableCallback {
    void onDrawable(Drawable drawable);

    /** The View's drawable now (the app's own), or null. */
    Drawable getCurrent();
}
