package com.apptimize;

import java.util.Map;

/**
 * A source of values that identify the user to the targeting rules.
 */
interface ExtraSource {
    Map<String, Object> getValues();
}
