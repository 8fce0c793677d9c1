package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Hands each recorded event's JSON to those who subscribed. */
final class EventNotifier {
    private final List<Consumer<JSONObject>> subscribers = new CopyOnWriteArrayList<>();

    void subscribe(Consumer<JSONObject> subscriber) {
        subscribers.add(subscriber);
    }

    void publish(JSONObject event) {
        for (Consumer<JSONObject> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
