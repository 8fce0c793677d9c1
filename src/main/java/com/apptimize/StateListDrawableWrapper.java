package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A StateListDrawable value, with the state sets that keep the app's own drawable.
 */
class StateListDrawableWrapper extends JsonEntity {
    private final StateListDrawable drawable;
    final List<int[]> overriddenStates;

    StateListDrawableWrapper(DrawablePadding padding, StateListDrawable drawable, List<int[]> overriddenStates) {
        setPadding(padding);
        this.drawable = drawable;
        this.overriddenStates = overriddenStates;
    }

    int getStateCount() {
        return drawable.getStateCount();
    }

    int[] getStateSet(int index) {
        return drawable.getStateSet(index);
    }

    Drawable getStateDrawable(int index) {
        return drawable.getStateDrawable(index);
    }

    @Override
    public Drawable resolve(DrawableCallback callback) {
        return finish(drawable, callback);
    }
}
