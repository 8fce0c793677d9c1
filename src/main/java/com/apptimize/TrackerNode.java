package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A watched View in the tree of visual changes.
 */
interface TrackerNode extends Tracker {
    void reload();

    void bind(Tracker provider, Integer index);

    void freeze();

    void update();

    JSONObject toJson() throws JSONException;

    void refreshChildren();

    void collectNodes(Set<Tracker> target);

    void collectFrom(boolean force, Set<Tracker> nodes);

    void onOverrideSet(Binding binding, Method source);

    void dispatchPrimaryEvents();

    void dispatchSecondaryEvents();
}
