/*
 * Callback interface through which other code is handed an Activity once one becomes available.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {
    void onActivityAvailable(Activity activity);
}
