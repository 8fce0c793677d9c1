/*
 * Event record of type MAP_EVENT carrying a name, an event kind and a property map, all taken from
 * its spec. populateJson first adds the name and the kind's key through populateExtras, then adds
 * the properties as a nested JSONObject.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MapEventRecord extends EventRecord {
    private final String name;
    private final Map<String, Object> properties;
    private final EventType type;

    public static MapSpec<?> createSpec() {
        return new MapSpecImpl(EventType.MAP_EVENT);
    }

    protected MapEventRecord(MapSpec<?> s) {
        super(s);
        this.name = MapSpec.getName(s);
        this.type = MapSpec.getKind(s);
        // Copied into an unmodifiable map, so later edits to the spec's map do not change this
        // record.
        this.properties = Collections.unmodifiableMap(new HashMap<>(MapSpec.getData(s)));
    }

    @Override // com.apptimize.EventRecord
    protected void populateJson(JSONObject json) throws JSONException {
        populateExtras(json);
        json.put("", new JSONObject(this.properties));
    }

    @Override // com.apptimize.EventRecord
    protected void populateExtras(JSONObject json) throws JSONException {
        json.put("", this.name);
        json.put("", this.type.getKey());
    }
}
