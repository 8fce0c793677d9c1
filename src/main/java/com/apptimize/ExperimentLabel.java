/*
 * Element holding an experiment's name and description; writeTo puts both into a bundle's JSON
 * under the class's keys, and ElementReader.read builds a label back from them.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names the experiment whose variants an {@link EventBundle} selects.
 */
class ExperimentLabel extends Element {
    // JSON keys, blank like the package's other hidden keys
    static final String NAME_KEY = "";
    static final String DESCRIPTION_KEY = "";

    private final String description;
    private final String name;

    ExperimentLabel(final String description, final String name) {
        this.description = description;
        this.name = name;
    }

    @Override
    public void writeTo(final JSONObject json) throws JSONException {
        json.put(NAME_KEY, name);
        // org.json's put removes the key when given null, so a missing description leaves no
        // entry, which matches the null fallback used when reading.
        json.put(DESCRIPTION_KEY, description);
    }

    /** The experiment's name. */
    @Override
    public Object getEvent() {
        return name;
    }
}
