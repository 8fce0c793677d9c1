package com.apptimize;

public interface Converter<S, T> {
    S toJson(T value);

    T fromJson(S value);

    Class<S> getSourceClass();

    Class<? extends T> getTargetClass();
}
