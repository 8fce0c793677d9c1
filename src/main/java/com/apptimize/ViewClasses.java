/*
 * Holds the Class objects for AbsListView and AdapterViewAnimator in public static fields.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.AdapterViewAnimator;

class ViewClasses {
    public static Class<AbsListView> absListView = AbsListView.class;
    public static Class<AdapterViewAnimator> adapterViewAnimator = AdapterViewAnimator.class;
}
