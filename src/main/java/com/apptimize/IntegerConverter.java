/*
 * Converts between JSON numbers and Integer values, passing integers out unchanged and narrowing
 * any incoming Number to int.
 */
package com.apptimize;

public class IntegerConverter implements Converter<Number, Integer>{
    @Override
    public Number toJson(Integer value) {
        return value;
    }

    @Override
    public Integer fromJson(Number value) {
        // intValue drops any fraction, so 3.9 becomes 3, and a null value throws.
        return value.intValue();
    }

    @Override
    public Class<Number> getSourceClass() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetClass() {
        return Integer.class;
    }
}
