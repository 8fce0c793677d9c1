/*
 * Static helpers for Android views: they find the root view of an activity, dialog or popup
 * window, read a root view's screen position, and test visibility. findRootView returns null and
 * logs a warning for any other kind of object.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.widget.PopupWindow;

public class ViewUtils {
    private final static String TAG = ViewUtils.class.getSimpleName();
    public static int counter = 0;
    private final static String MESSAGE_PREFIX = "";


    public static View getDecorView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }

    public static View findRootView(Object object) {
        View result = null;
        if (object instanceof Dialog) {
            result = ((Dialog) object).getWindow().getDecorView().getRootView();
        }
        else if (object instanceof PopupWindow) {
            result = ((PopupWindow) object).getContentView().getRootView();
        }
        else {
            Logger.warning(TAG, MESSAGE_PREFIX + object);
        }
        return result;
    }

    public static Point getScreenLocation(View v) {
        // Only a root view reports its real screen location; any nested view yields (0, 0).
        if (v == v.getRootView())
        {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            return new Point(location[0], location[1]);
        }
        return new Point(0, 0);
    }

    public static boolean isHidden(View v)
    {
        // VISIBLE is the only other state, so only visible views count as shown.
        return v.getVisibility() == View.INVISIBLE || v.getVisibility() == View.GONE;
    }
}
