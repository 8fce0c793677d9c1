package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Given the drawable that a JsonEntity resolves to.
 */
interface DrawableCallback {
    void onDrawable(Drawable drawable);
}
