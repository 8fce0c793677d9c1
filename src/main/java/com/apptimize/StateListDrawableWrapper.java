/*
 * Wraps a StateListDrawable together with the state sets for which the View keeps its own look.
 * The index getters read the wrapped drawable. resolve builds a new StateListDrawable that puts a
 * fixed copy of the app's drawable for each overridden state ahead of the wrapped states, then
 * passes the result and the callback to finish.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A StateListDrawable value, with the state sets that keep the app's own drawable.
 */
class StateListDrawableWrapper extends JsonEntity {
    private final StateListDrawable drawable;
    /**
     * Package-visible and not copied. An empty list makes resolve pass the wrapped drawable on
     * unchanged.
     */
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

    /**
     * The state list; given the View's own drawable (the callback's), the overridden states come first and show
     * what the app's drawable shows in them, ahead of the changed states.
     */
    @Override
    public Drawable resolve(DrawableCallback callback) {
        final Drawable own = callback == null ? null : callback.getCurrent();
        // Without the app's drawable or any overridden state there is nothing to merge.
        if (own == null || overriddenStates.isEmpty()) {
            return finish(drawable, callback);
        }
        final StateListDrawable merged = new StateListDrawable();
        for (int[] stateSet : overriddenStates) {
            // A fresh mutated copy made from the constant state, so setting its state leaves the
            // View's drawable alone. With no constant state, the drawable itself is used and its
            // state changes.
            final Drawable copy = own.getConstantState() == null ? own : own.getConstantState().newDrawable().mutate();
            copy.setState(stateSet);
            // getCurrent takes the drawable the copy shows in that state, so each overridden entry
            // holds one fixed drawable rather than another state list.
            merged.addState(stateSet, copy.getCurrent());
        }
        // A StateListDrawable uses the first entry whose state set matches, so the overridden
        // entries added above win over the same states here. With overridden {pressed} and wrapped
        // {pressed} and {}, pressing shows the app's look.
        for (int i = 0; i < getStateCount(); i++) {
            merged.addState(getStateSet(i), getStateDrawable(i));
        }
        return finish(merged, callback);
    }
}
