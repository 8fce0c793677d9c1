package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NullCallbacks implements SessionHandle {
    final LocalDatabase database;

    public NullCallbacks(LocalDatabase database) {
        this.database = database;
    }

    @Override
    public void clear() {

    }

    @Override
    public void flush() {

    }

    @Override
    public String getSession(String userId) {
        return null;
    }

    @Override
    public List<JSONObject> getPendingEvents() {
        return new ArrayList<>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public JSONObject getLastEvent() {
        return null;
    }
}
