/*
 * Describes one View property reached by reflection. Two PropertySpecs share the view class and
 * accessor names but use different value classes, and a Converter maps between the JSON form and
 * the property's type. getValue reads through the spec's getter and converts to JSON. setValue
 * converts from JSON and writes through the method from setMethod if one was set, else through the
 * spec's setter. toJson wraps the value with the key.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A View property that visual changes may set: read and written by reflection, its values carried as
 * JSON (S) and converted to the property's type (T) on Views of type V.
 */
class Binding<S, T, V> {
    // JSON keys of a binding's description; hidden, blank like the package's others
    static final String KEY_FIELD = "";
    static final String VALUE_FIELD = "";

    private final String key;
    private final PropertySpec spec;
    // the same property, as the converter's target class (the kind of value a visual change carries) sees it
    private final PropertySpec target;
    private final Converter<S, T> converter;
    /**
     * Null until setMethod is called, and setValue then falls back to spec.getSetter().
     */
    private Method method;

    Binding(String key, Class<V> viewClass, String getterName, String setterName, Class<T> valueClass,
            Converter<S, T> converter) {
        this.key = key;
        this.spec = new PropertySpec(viewClass, valueClass, getterName, setterName);
        // Same getter and setter names as spec, but looked up with the converter's target class as
        // the value type.
        this.target = new PropertySpec(viewClass, converter.getTargetClass(), getterName, setterName);
        this.converter = converter;
    }

    public String getKey() {
        return key;
    }

    public PropertySpec getSpec() {
        return spec;
    }

    public PropertySpec getTarget() {
        return target;
    }

    /** The setter that writes the property (the one that is hooked). */
    public void setMethod(Method method) {
        this.method = method;
    }

    /** The property's current value on the view, in its JSON form. */
    @SuppressWarnings("unchecked")
    public Object getValue(View view) throws JSONException {
        try {
            // A null from the getter is returned as null and never reaches the converter.
            final Object value = spec.getGetter().invoke(view);
            // The cast to T is unchecked under erasure, so a value of the wrong type can surface
            // as a ClassCastException in the converter, which is reported as ReflectionException.
            return value == null ? null : converter.toJson((T) value);
        } catch (NoSuchMethodException e) {
            throw new FatalError(e);
        } catch (ClassCastException e) {
            throw new ReflectionException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    /** Writes a value given in its JSON form to the view. */
    public void setValue(View view, Object json) {
        try {
            // json must be an instance of the converter's source class, or cast throws
            // ClassCastException, which is mapped to ReflectionException; a NullValue result
            // reaches the setter as a real null.
            final T value = converter.fromJson(converter.getSourceClass().cast(json));
            (method != null ? method : spec.getSetter()).invoke(view, value instanceof NullValue ? null : value);
        } catch (NoSuchMethodException e) {
            throw new FatalError(e);
        } catch (JSONException e) {
            throw new ReflectionException(e);
        } catch (ClassCastException e) {
            throw new ReflectionException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    /** Describes the property on the view, or null when it has no value there. */
    public JSONObject toJson(View view) throws JSONException {
        // A null from getValue, including a getter that returned null, makes this method return
        // null too.
        final Object value = getValue(view);
        if (value == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        json.put(KEY_FIELD, key);
        json.put(VALUE_FIELD, value);
        return json;
    }
}
