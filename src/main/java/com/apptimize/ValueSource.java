package com.apptimize;

import java.util.Map;

interface ValueSource {
    boolean containsKey(String key);

    Object get(String key);

    Map<String, Object> getValues();
}
