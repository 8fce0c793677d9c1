/*
 * Records what happened for this user as event specs, stamps each one, and hands it with a send
 * priority to an EventRecorder that works on a single daemon thread. Segment changes replace a
 * metadata map that every later event carries, and record an update event themselves. Reads first
 * flush or count the in-memory queue, then open a transaction on the database, commit it and close
 * it in a finally block, so the handle is closed even when a read throws.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * The event log: turns what the experiment store records into event records for the recorder, and holds what the
 * recorder works with (its thread, the queue of records not yet stored, the database).
 */
class ApptimizeContext {
    static final String TAG = ApptimizeContext.class.getSimpleName();
    static boolean useHandlerThread;

    final DatabaseProvider storage;
    final RecorderEnvironment environment;
    /**
     * One thread, marked daemon so it does not keep the process alive; the thread factory also
     * hands each new thread to the environment, so the environment always knows the recorder's
     * current thread.
     */
    final ExecutorService executor;
    final EventQueue eventQueue;
    final EventNotifier eventNotifier;
    /**
     * A fresh random UUID for each context, stamped on every event it records, so the events of
     * one run can be told apart from those of another.
     */
    final String instanceId;
    private final EventRecorder recorder;
    private final List<Segment> segments = new ArrayList<>();
    /**
     * Volatile and replaced whole, never changed in place, so prepareEvent can read it without the
     * lock that segment changes take.
     */
    private volatile Map<String, Object> metadata = Collections.emptyMap();

    ApptimizeContext(DatabaseProvider storage, boolean persistenceEnabled) {
        this.storage = storage;
        this.environment = new RecorderEnvironment(persistenceEnabled);
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                environment.setThread(thread);
                return thread;
            }
        });
        this.eventQueue = new EventQueue(storage);
        this.eventNotifier = new EventNotifier();
        this.instanceId = UUID.randomUUID().toString();
        this.recorder = new EventRecorder(this);
    }

    /**
     * Stamps wall-clock time together with SystemClock.elapsedRealtime, which counts from boot and
     * is not changed when the user sets the clock.
     */
    static void prepareEvent(ApptimizeContext context, Event<?, ?> spec) {
        spec.setMetadata(context.metadata)
                .setTimestamp(System.currentTimeMillis())
                .setElapsedTime(SystemClock.elapsedRealtime())
                .setInstanceId(context.instanceId);
    }

    /**
     * Unlike prepareEvent, a gap event gets only the metadata: no timestamps and no instance id.
     */
    static void prepareGapEvent(ApptimizeContext context, Event<?, ?> spec) {
        spec.setMetadata(context.metadata);
    }

    int storedEventCount() {
        // read the queue before the database, as flushNow locks them in that order
        final int queued = eventQueue.size();
        final SessionHandle handle = storage.database().beginRead();
        try {
            final int count = handle.count();
            handle.commit();
            // Total of records still queued in memory plus entries already stored in the database.
            return count + queued;
        } finally {
            handle.close();
        }
    }

    /**
     * Every record path stamps first and then queues, so metadata and time are fixed when the
     * event is recorded, not when it is written.
     */
    private void record(Event<?, ?> spec, SendPriority priority) {
        prepareEvent(this, spec);
        recorder.queueEvent(spec, priority);
    }

    public void recordEvent(String name, EventType kind, Map<String, Object> values) {
        // Named events are the only ones queued with IMMEDIATE priority; every other record here
        // is DEFERRED.
        record(MapEventRecord.createSpec().setName(name).setKind(kind).setData(values), SendPriority.IMMEDIATE);
    }

    public void recordAttributes(String location, Map<String, Object> data) {
        record(CustomEventData.newBuilder().setPageName(location).setProperties(data), SendPriority.DEFERRED);
    }

    public void recordActiveTests(Set<Long> ids, List<TimedEntry> entries) {
        record(SessionEventData.newBuilder().setSessionIds(ids).setPageEvents(entries), SendPriority.DEFERRED);
    }

    public void recordActiveTestsWithCount(int count, Set<Long> ids, List<TimedEntry> entries) {
        record(IdSetRecord.createSpec().setMaxCount(count).setIds(ids).setTimeGated(entries), SendPriority.DEFERRED);
    }

    public void recordEnrollment(TimedEntry entry) {
        record(new SessionEventDataBuilderImpl(EventType.ENROLLMENT).setPageEvents(Collections.singletonList(entry)),
                SendPriority.DEFERRED);
    }

    public synchronized void addSegments(List<Segment> added) {
        segments.addAll(added);
        updateMetadata();
    }

    public synchronized void removeSegments(List<Segment> removed) {
        // removeAll drops every equal element, so a segment added twice and removed once is gone
        // entirely.
        segments.removeAll(removed);
        updateMetadata();
    }

    private void updateMetadata() {
        // The metadata is swapped before the update event is recorded, because prepareEvent reads
        // it: the METADATA_UPDATE event then already carries the new segment list.
        metadata = Collections.<String, Object>singletonMap("", Segment.toJsonArray(segments));
        record(new EmptySpecImpl(EventType.METADATA_UPDATE), SendPriority.DEFERRED);
    }

    public List<JSONObject> getPendingEvents() {
        // Flushes first, so records still queued in memory are stored and returned along with the
        // older ones.
        eventQueue.flushNow();
        final SessionHandle handle = storage.database().beginRead();
        try {
            final List<JSONObject> events = handle.getPendingEvents();
            handle.commit();
            return events;
        } finally {
            handle.close();
        }
    }

    public boolean hasPendingEvents() {
        // Counts both the queue and the database, so a record not yet written still counts as
        // pending.
        return storedEventCount() > 0;
    }

    public void onEventsSent(List<JSONObject> events, HttpURLConnection connection) {
        recorder.queueUpload(events, connection);
    }

    public void setUserId(String userId) {
        recorder.queueSessionChange(userId);
    }

    /**
     * Writes the records still queued to the database, returning once they are there.
     */
    public void flush() {
        recorder.flush();
    }

    public void shutdown() {
        recorder.stop();
    }
}
