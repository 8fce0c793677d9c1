/*
 * Bounded first-in-first-out buffer. add and getAll both lock the queue, so producers and the
 * thread that drains it can be different threads.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Holds the newest messages, up to a limit, until they can be sent; getAll takes them out. */
final class MessageQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();

    MessageQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // When the queue is full, the oldest item is dropped: with capacity 2, adding a, b and c
        // leaves b and c. The capacity must be at least 1.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized Iterable<T> getAll() {
        // Returns a copy and empties the queue, so each item is handed out once.
        final List<T> all = new ArrayList<>(items);
        items.clear();
        return all;
    }
}
