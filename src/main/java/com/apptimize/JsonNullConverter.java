/*
 * Converter for null values: any NullValue becomes JSONObject.NULL, and any JSON input, whatever
 * it holds, yields a NullValue.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonNullConverter implements Converter<Object, NullValue> {
    @Override
    public Object toJson(NullValue object) {
        return JSONObject.NULL;
    }

    @Override
    public NullValue fromJson(Object object) {
        // The input is ignored, and each call returns a new instance rather than a shared one.
        return new NullValue();
    }

    @Override
    public Class<Object> getSourceClass() {
        return Object.class;
    }

    @Override
    public Class<NullValue> getTargetClass() {
        return NullValue.class;
    }
}
