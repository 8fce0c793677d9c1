package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One declared variable as the server channel sends it: name, type and value. */
class VariableEntry extends JSONObject {
    final EventSink sink;

    VariableEntry(EventSink sink, ApptimizeVar<?> var, String name, Object value) throws JSONException {
        super();
        this.sink = sink;
        put("", name);
        put("", VarAccessor.getType(var).getSimpleName());
        put("", value);
    }
}
