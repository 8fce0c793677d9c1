/*
 * Wraps another converter between JSONObject and an entity type and adds one step in each
 * direction. On the way out, the entity writes its own fields into the object the delegate
 * produced. On the way in, padding parsed from the same JSON is set on the object the delegate
 * built. The target class is the delegate's.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEntityConverter<E extends JsonEntity> implements Converter<JSONObject, E> {
    public static <E extends JsonEntity> JsonEntityConverter<E> of(Converter<JSONObject, E> delegate) {
        return new JsonEntityConverter(delegate);
    }

    private Converter<JSONObject, E> delegate;

    private JsonEntityConverter(Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject toJson(E object) throws JSONException {
        JSONObject jsonObject = delegate.toJson(object);
        // Runs after the delegate, so the entity adds its fields to the object the delegate
        // already filled.
        object.writeTo(jsonObject);
        return jsonObject;
    }

    @Override
    public E fromJson(JSONObject json) throws JSONException {
        E object = delegate.fromJson(json);
        // Padding is read from the same JSON the delegate just parsed.
        object.setPadding(DrawablePadding.fromJson(json));
        return object;
    }

    @Override
    public Class<JSONObject> getSourceClass() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getTargetClass() {
        return delegate.getTargetClass();
    }
}
