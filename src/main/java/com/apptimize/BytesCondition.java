/*
 * Bucketing rule without a value; it serialises to an empty JSON object, which Condition.fromJson
 * reads back as this kind.
 */
package com.apptimize;

import org.json.JSONObject;

class BytesCondition extends Condition {
    @Override
    JSONObject toJson() {
        return new JSONObject();
    }
}
