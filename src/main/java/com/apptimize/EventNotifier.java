/*
 * Fans each published JSON event out to every subscriber, in subscription order and on the
 * publisher's thread.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Hands each recorded event's JSON to those who subscribed. */
final class EventNotifier {
    /** Takes the JSON of each recorded event. */
    interface Subscriber {
        void accept(JSONObject event);
    }

    /**
     * Copy-on-write so subscribe may run during publish: each publish iterates over the list as it
     * was when that publish began.
     */
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();

    void subscribe(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    void publish(JSONObject event) {
        for (Subscriber subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
