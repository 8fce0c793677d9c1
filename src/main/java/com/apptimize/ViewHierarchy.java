package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * Describes a ViewGroup's direct children by their class names, in drawing order.
 */
final class ViewHierarchy {
    private ViewHierarchy() {
    }

    static JSONArray describe(ViewGroup viewGroup) {
        final JSONArray result = new JSONArray();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            result.put(viewGroup.getChildAt(i).getClass().getName());
        }
        return result;
    }
}
