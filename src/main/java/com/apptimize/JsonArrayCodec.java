/*
 * Turns a drawable into a JSONArray by handing each piece to an element codec, which yields one
 * JSONObject per piece.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a drawable as an array: one entry per layer of a LayerDrawable, else one entry.
 */
class JsonArrayCodec implements Codec<JSONArray> {
    private final Codec<JSONObject> element;

    JsonArrayCodec(Codec<JSONObject> element) {
        this.element = element;
    }

    @Override
    public JSONArray encode(Drawable drawable) throws CodecException {
        final JSONArray result = new JSONArray();
        // Layers are flattened only one level deep: a layer that is itself a LayerDrawable goes to
        // the element codec whole.
        if (drawable instanceof LayerDrawable) {
            final LayerDrawable layers = (LayerDrawable) drawable;
            // A LayerDrawable with no layers yields an empty array.
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // A CodecException from any layer ends the whole encode, so no partly filled array
                // is returned.
                result.put(element.encode(layers.getDrawable(i)));
            }
        } else {
            result.put(element.encode(drawable));
        }
        return result;
    }
}
