/*
 * Both directions go through the registry. encode asks it for the drawable's URI, registers the
 * drawable and writes the URI as a string under URI_KEY; decode parses that string back and looks
 * the drawable up. The Converter methods wrap the Codec ones and turn CodecException into
 * JSONException, so converter callers see one exception type.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a drawable as the URI its DrawableRegistry gives it, and reads such a URI back to the drawable
 * the registry holds for it.
 */
class DrawableCodec implements Codec<JSONObject>, Converter<JSONObject, JsonEntity> {
    // JSON key of a drawable's URI; hidden, blank like the package's others
    static final String URI_KEY = "";
    /** Has no registry: it writes and reads no drawable. */
    static final DrawableCodec DEFAULT = new DrawableCodec(null);

    private final DrawableRegistry registry;

    private DrawableCodec(DrawableRegistry registry) {
        this.registry = registry;
    }

    static DrawableCodec create(DrawableRegistry registry) {
        return new DrawableCodec(registry);
    }

    @Override
    public JSONObject encode(Drawable drawable) throws CodecException {
        // Without a registry, encoding fails with the drawable's text, while decode still succeeds
        // and holds a null drawable.
        if (registry == null) {
            throw new CodecException(String.valueOf(drawable));
        }
        try {
            // The URI is taken before register is called, so if getUri throws, the drawable is not
            // registered.
            final URI uri = registry.getUri(drawable);
            registry.register(drawable);
            final JSONObject json = new JSONObject();
            json.put(URI_KEY, uri.toString());
            return json;
        } catch (URISyntaxException e) {
            throw new CodecException(e);
        } catch (JSONException e) {
            throw new CodecException(e);
        }
    }

    public JsonEntity decode(JSONObject json) throws JSONException {
        final URI uri;
        try {
            // A missing key fails in getString; a malformed URI is rethrown as a JSONException
            // carrying its message.
            uri = new URI(json.getString(URI_KEY));
        } catch (URISyntaxException e) {
            throw new JSONException(e.getMessage());
        }
        return new UriDrawable(registry == null ? null : registry.getDrawable(uri));
    }

    @Override
    public JSONObject toJson(JsonEntity value) throws JSONException {
        try {
            // The entity is resolved with a null callback, so it is given no current drawable.
            return encode(value.resolve(null));
        } catch (CodecException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public JsonEntity fromJson(JSONObject json) throws JSONException {
        return decode(json);
    }

    @Override
    public Class<JSONObject> getSourceClass() {
        return JSONObject.class;
    }

    @Override
    public Class<JsonEntity> getTargetClass() {
        return JsonEntity.class;
    }
}
