package com.apptimize;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The user's ids and attributes as they are sent with events to the preview server. */
final class UserAttributesData {
    final String userId;
    final String secondaryUserId;
    final Map<String, Object> userAttributes;
    final Map<String, Object> customAttributes;
    final Set<Long> targetingIds;
    final Map<String, Object> sessionAttributes;
    final ConfigData configData;
    final int version;

    UserAttributesData(String userId, String secondaryUserId, Map<String, Object> userAttributes,
                       Map<String, Object> customAttributes, Set<Long> targetingIds,
                       Map<String, Object> sessionAttributes, ConfigData configData, int version) {
        this.userId = userId;
        this.secondaryUserId = secondaryUserId;
        this.userAttributes = userAttributes;
        this.customAttributes = customAttributes;
        this.targetingIds = targetingIds;
        this.sessionAttributes = sessionAttributes;
        this.configData = configData;
        this.version = version;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("", userId);
        json.put("", secondaryUserId);
        json.put("", new JSONObject(userAttributes));
        json.put("", new JSONObject(customAttributes));
        json.put("", new JSONArray(targetingIds));
        json.put("", new JSONObject(sessionAttributes));
        json.put("", version);
        return json;
    }
}
