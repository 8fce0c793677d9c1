/*
 * Turns a bundle's JSON object back into elements: first an ExperimentLabel when the name key is
 * present, then a ViewEvent when the type field is present, then one Trigger for every key left
 * over. The class only offers the static read and cannot be instantiated.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the elements that an {@link EventBundle} wrote into its JSON object: the experiment label and the
 * view event ({@link ViewEvent}) under their keys, and a {@link Trigger} for each other key except the
 * bundle's selector path.
 */
final class ElementReader {
    private ElementReader() {
    }

    static List<Element> read(final JSONObject json) throws JSONException {
        final List<Element> elements = new ArrayList<Element>();
        if (json.has(ExperimentLabel.NAME_KEY)) {
            // The description is optional and falls back to null when absent, while the name is
            // read with getString because its presence was just checked with has.
            elements.add(new ExperimentLabel(json.optString(ExperimentLabel.DESCRIPTION_KEY, null),
                    json.getString(ExperimentLabel.NAME_KEY)));
        }
        if (json.has(ViewEvent.TYPE_FIELD)) {
            elements.add(new ViewEvent(json.getString(ViewEvent.TYPE_FIELD), json.opt(ViewEvent.EVENT_FIELD)));
        }
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Keys already turned into the label or view event, and the bundle's own key, are
            // skipped so each JSON entry yields exactly one element. The Triggers come in whatever
            // order keys() yields.
            if (!key.equals(EventBundle.STRINGS[0]) && !key.equals(ExperimentLabel.NAME_KEY)
                    && !key.equals(ExperimentLabel.DESCRIPTION_KEY) && !key.equals(ViewEvent.TYPE_FIELD)
                    && !key.equals(ViewEvent.EVENT_FIELD)) {
                // get keeps the raw JSON value, so a Trigger may carry a string, number, nested
                // object or array as the JSON held it.
                elements.add(new Trigger(key, json.get(key)));
            }
        }
        return elements;
    }
}
