/*
 * Records analytics events into a bounded persistent queue and keeps the session, sequence and
 * timestamp state for that queue. The public queue methods post tasks to the context executor, and
 * those tasks call processEvent, updateSessionId and loadState back through the static access
 * helpers. Every stored event passes through stampAndStore, which gives it the current session id,
 * the next sequence number and a timestamp above the last one. uploadBatch removes sent entries
 * inside a write transaction, recounts the stored events, adds a batch summary event and persists
 * the in-memory queue. flush blocks the caller on a latch until releaseWait counts it down.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class EventRecorder implements RecorderCommands {
    final ApptimizeContext context;
    /**
     * Set when the cap is first hit and the marker event is stored, so isWithinLimit writes that
     * marker only once; uploadBatch clears it only when storage is empty.
     */
    private boolean limitReached;
    /**
     * Events counted against the 1000-entry cap. It is restored from storage on load and recounted
     * after each upload.
     */
    private int eventCount;
    private Map<String, Object> metadata;
    /**
     * Last sequence number handed out; stampAndStore gives the next event one more than this.
     */
    private long sequence;
    /**
     * Timestamp of the last stored event; each later event is stamped strictly above it.
     */
    private long lastTimestamp;
    private String sessionId;
    /**
     * Most recently requested session id. It differs from sessionId when a change was refused for
     * lack of room, and uploadBatch retries that change.
     */
    private String lastSessionId;
    private volatile boolean stopped;
    private final RecorderCommands commands;
    private Handler handler;
    /**
     * Holds the latch of the one flush that is waiting, or null when no flush waits.
     */
    private AtomicReference<CountDownLatch> pendingLatch;
    private static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    EventRecorder(ApptimizeContext context) {
        this.context = context;
        this.limitReached = false;
        this.eventCount = 0;
        this.sessionId = null;
        this.lastSessionId = this.sessionId;
        this.commands = this;
        this.stopped = false;
        this.lastTimestamp = 0L;
        this.sequence = 0L;
        this.pendingLatch = new AtomicReference<>(null);
        // When persistence is enabled, the saved state is loaded by a task on the executor rather
        // than on the calling thread.
        this.scheduleInit();
        this.handler = null;
    }

    @Override
    public synchronized void stop() {
        this.stopped = true;
        // Clearing the queue drops events that were not yet persisted. Tasks that run later see
        // stopped and return early.
        this.context.eventQueue.clear();
    }

    @Override
    public synchronized boolean isStopped() {
        return this.stopped;
    }

    @Override
    public void flush() {
        final CountDownLatch latch = new CountDownLatch(1);
        // Only the caller that installs its latch starts a flush and waits for it. If a flush is
        // already pending, compareAndSet fails and this call returns at once without waiting.
        if (this.pendingLatch.compareAndSet(null, latch)) {
            this.context.executor.execute(new FlushTask(this, latch));
            // releaseWait, once the flush is done, ends the wait
            try {
                latch.await();
            }
            catch (final InterruptedException ex) {
                // Interruption ends the wait.
            }
        }
    }

    @Override
    public void releaseWait() {
        // getAndSet empties the slot before counting down, so a new flush can start right away. A
        // repeated call finds null and does nothing.
        CountDownLatch latch = this.pendingLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void queueSessionChange(final String sessionId) {
        this.context.executor.execute(new SessionChangeTask(this, sessionId));
    }

    @Override
    public void queueEvent(final Event<?, ?> event, final SendPriority priority) {
        this.context.executor.execute(new EventTask(this, event, priority));
    }

    @Override
    public void queueUpload(final List<JSONObject> entries, final HttpURLConnection connection) {
        this.context.executor.execute(new PostEntriesTask(this, entries, connection));
    }

    private void scheduleInit() {
        if (this.context.environment.threading().isPersistenceEnabled()) {
            this.context.executor.execute(new LoadStateTask(this));
        }
    }

    private void loadState() {
        // Disk access is allowed on this thread for the duration of the read, and the previous
        // StrictMode policy is restored in the outer finally.
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final SessionHandle handle = this.context.storage.database().beginRead();
            try {
                JSONObject jo = handle.readState();
                int count = handle.count();
                // The read is committed before any field is parsed. A JSONException raised while
                // reading the fields is logged, and the handle is still closed.
                handle.commit();
                // With no saved state, every field keeps its constructor value, eventCount
                // included, even when count is nonzero.
                if (jo != null) {
                    this.sequence = EventRecord.readSequence(jo);
                    this.lastTimestamp = EventRecord.readTimestamp(jo);
                    // The metadata is copied into a new HashMap and wrapped as read-only, so
                    // changes to the parsed map do not reach the recorder's copy.
                    this.metadata = Collections.unmodifiableMap(new HashMap<>(EventRecord.readMetadata(jo)));
                    this.eventCount = count;
                    this.sessionId = EventRecord.readSessionId(jo);
                    this.lastSessionId = this.sessionId;
                }
            }
            catch (JSONException ex) {
                Logger.errorAlways(ApptimizeContext.TAG, STRINGS[2], ex);
            }
            finally {
                handle.close();
            }
        }
        finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    private void updateSessionId(final String newSessionId) {
        if (this.stopped) {
            return;
        }
        this.lastSessionId = newSessionId;
        // A session change needs room for two entries. The text event carrying the new id is
        // stamped under the old session, then the previous-session event is stamped under the new
        // session with the old id. Example: with 998 counted, 998+2=1000 fits; with 999 it does
        // not, so the limit marker is stored instead and lastSessionId keeps the request for
        // uploadBatch.
        if (!ObjectComparator.safeEquals(this.sessionId, newSessionId) && this.isWithinLimit(2)) {
            final RecordSpec<?> record = TextRecord.createSpec();
            record.setText(newSessionId);
            ApptimizeContext.prepareEvent(this.context, record);
            this.stampAndStore(record);
            final String previousSessionId = this.sessionId;
            this.sessionId = newSessionId;
            final PreviousSessionEvent previousRecord = PreviousSessionRecord.createSpec();
            previousRecord.setPreviousSessionId(previousSessionId);
            ApptimizeContext.prepareEvent(this.context, previousRecord);
            this.stampAndStore(previousRecord);
        }
    }

    private void processEvent(final Event<?, ?> event, final SendPriority priority) {
        this.context.environment.threading().checkThread();
        if (this.stopped) {
            return;
        }
        // Metadata is checked before the limit test, so the stored metadata follows every event,
        // even one that is then dropped.
        this.checkMetadata(event);
        // Two slots are required: one for the event and one for the time-gap record that
        // recordTimeGapIfNeeded may add first.
        if (!this.isWithinLimit(2)) {
            return;
        }
        this.recordTimeGapIfNeeded(event);
        this.stampAndStore(event);
        if (priority == SendPriority.IMMEDIATE) {
            this.context.eventQueue.flushNow();
        }
        try {
            // The event is built again and published as JSON. A JSON failure here is only logged;
            // the event stays in the queue.
            this.context.eventNotifier.publish(event.build().toJson());
        }
        catch (JSONException jex) {
            Logger.warning(ApptimizeContext.TAG, STRINGS[1], jex);
        }
    }

    private void stampAndStore(final Event<?, ?> event) {
        event.setSessionId(this.sessionId);
        // On a fresh recorder sequence numbers start at 1. They rise by one for every stored
        // event, across sessions.
        event.setSequence(this.sequence + 1);
        this.sequence = this.sequence + 1;
        this.stampTimestamp(event);
        this.context.eventQueue.add(event.build());
        // The count rises for every stored event, including limit, gap and batch records.
        this.eventCount = this.eventCount + 1;
    }

    private void checkMetadata(final Event<?, ?> event) {
        this.context.environment.threading().checkThread();
        final Map<String, Object> newMetadata = event.getMetadata();
        // A change in metadata logs an error unless no metadata was seen before or the event is a
        // METADATA_UPDATE. The new map is adopted in every case.
        if (this.metadata != null && !ObjectComparator.deepEquals(newMetadata, this.metadata)
                && event.getType() != EventType.METADATA_UPDATE) {
            Logger.errorConsole(ApptimizeContext.TAG, STRINGS[0]);
        }
        this.metadata = newMetadata;
    }

    private boolean isWithinLimit(final int numberOfNeededEntries) {
        // Returns true while eventCount plus the needed entries stays at or below 1000. The first
        // refusal stores an IntRecord holding the current count and sets limitReached, so the
        // count can pass 1000 by that one marker. Example: count 999 with need 2 gives 1001, so
        // the marker is stored and the count becomes 1000; later refusals return false without
        // storing anything.
        if (!this.limitReached && this.eventCount + numberOfNeededEntries <= 1000) {
            return true;
        } else {
            if (this.limitReached) {
                return false;
            } else {
                final IntSpec<?> record = IntRecord.createSpec();
                ApptimizeContext.prepareEvent(this.context, record);
                record.setValue(this.eventCount);
                this.stampAndStore(record);
                this.limitReached = true;
            }
            return false;
        }
    }

    private void recordTimeGapIfNeeded(final Event<?, ?> event) {
        // A gap is recorded only when the event's timestamp is at least 60000 ms before the last
        // stored one. With last 100000, an event at 40000 qualifies and one at 40001 does not.
        if (event.getTimestamp() <= this.lastTimestamp - 60000L) {
            recordTimeRange(event.getTimestamp(), event.getElapsedTime());
        }
    }

    private void stampTimestamp(final Event<?, ?> event) {
        final long eventTimestamp = event.getTimestamp();
        // Stored timestamps must rise strictly. A later timestamp is kept; any other becomes
        // last+1, so with last 500 an event at 300 is stamped 501.
        if (eventTimestamp > this.lastTimestamp) {
            event.setTimestamp(eventTimestamp);
            this.lastTimestamp = event.getTimestamp();
            if (!EventRecord.singleIteration) {
                return;
            }
        }
        event.setTimestamp(this.lastTimestamp + 1);
        this.lastTimestamp = this.lastTimestamp + 1;
    }

    private void recordTimeRange(final long startTime, final long elapsedTime) {
        if (this.stopped) {
            return;
        }
        final TimestampPairSpec<?> record = TimestampPairRecord.createSpec();
        ApptimizeContext.prepareGapEvent(this.context, record);
        record.setTimestamp(startTime);
        record.setElapsedTime(elapsedTime);
        record.setInstanceId(this.context.instanceId);
        // The gap runs from one past the last stored timestamp to the event's start time.
        // lastTimestamp is then moved back to startTime-1, so this record keeps startTime and the
        // event that follows is stamped right after it. Example: last 100000 and start 40000 give
        // a gap of 100001 to 40000, a record stamped 40000 and an event stamped 40001.
        final long gapStart = this.lastTimestamp + 1;
        this.lastTimestamp = startTime - 1;
        record.setGapStart(gapStart).setGapEnd(startTime);
        this.stampAndStore(record);
    }

    public void uploadBatch(final List<JSONObject> entries, final HttpURLConnection connection) {
        boolean singleIteration = EventRecord.singleIteration;
        this.context.environment.threading().checkThread();
        // An empty batch changes nothing and opens no transaction.
        if (entries.size() == 0) {
            return;
        }
        // Saved so that limitReached can be put back when the commit fails.
        final boolean saveLimitReached = this.limitReached;
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            boolean committed = false;
            final WriteTransaction transaction = this.context.storage.database().beginWrite();
            // Holding the queue's lock keeps its contents fixed from the recount through
            // persistTo.
            synchronized (this.context.eventQueue) {
                try {
                    transaction.onEventsSent(entries);
                    // Sent entries are removed first, so the new count is what storage still holds
                    // plus what waits in memory.
                    this.eventCount = transaction.count() + this.context.eventQueue.size();
                    // Only an empty store clears the cap; a partial drain leaves limitReached set.
                    if (this.eventCount == 0) {
                        this.limitReached = false;
                    }
                    if (this.isWithinLimit(1)) {
                        final Event<?, ?> batchEvent = this.buildBatchEvent(entries, connection);
                        this.stampAndStore(batchEvent);
                    }
                    // A session change refused earlier for lack of room is retried, now that the
                    // upload may have freed space.
                    if (!ObjectComparator.safeEquals(this.lastSessionId, this.sessionId)) {
                        this.updateSessionId(this.lastSessionId);
                    }
                    this.context.eventQueue.persistTo(transaction);
                    transaction.commit();
                    committed = true;
                }
                finally {
                    transaction.close();
                    // After a commit the queue is told that its contents are stored; without one,
                    // limitReached goes back to its saved value. In both cases eventCount is
                    // reloaded from storage to match the database.
                    if (committed) {
                        this.context.eventQueue.onCommitted();
                        if (singleIteration) {
                            this.limitReached = saveLimitReached;
                        }
                    } else {
                        this.limitReached = saveLimitReached;
                    }
                    this.eventCount = this.context.storedEventCount();
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    private Event<?, ?> buildBatchEvent(final List<JSONObject> entries, final HttpURLConnection connection) {
        this.context.environment.threading().checkThread();
        // -1 stays in place for any value that can't be read: the sequence numbers of the first
        // and last entries, and the server time below.
        long min = -1;
        long max = -1;
        try {
            min = EventRecord.readSequence(entries.get(0));
            max = EventRecord.readSequence(entries.get(entries.size() - 1));
        }
        catch (JSONException ex) {
            Logger.errorAlways(ApptimizeContext.TAG, STRINGS[3], ex);
        }
        long origin = -1;
        // The server time comes from a response header parsed with a SimpleDateFormat pattern. A
        // missing header logs an info message and a parse failure logs an error; in both cases
        // origin stays -1.
        String originString = connection.getHeaderField(STRINGS[5]);
        parseOrigin: {
            if (originString != null) {
                try {
                    origin = new SimpleDateFormat(STRINGS[4]).parse(originString).getTime();
                    break parseOrigin;
                }
                catch (ParseException ex) {
                    Logger.error(ApptimizeContext.TAG, STRINGS[6] + originString, ex);
                    if (!EventRecord.singleIteration) {
                        break parseOrigin;
                    }
                }
            }
            Logger.info(ApptimizeContext.TAG, STRINGS[7]);
        }
        final TimestampTripleSpec<?> spec = TimestampTripleRecord.createSpec();
        ApptimizeContext.prepareEvent(this.context, spec);
        return spec.setServerTime(origin).setFirstSequence(min).setLastSequence(max);
    }

    private void startHandlerThread() {
        // In handler-thread mode the thread and its Handler are created once and reused. Each call
        // posts a task that holds the latch and blocks on that latch, so the caller returns only
        // after the handler thread has run the task.
        if (ApptimizeContext.useHandlerThread) {
            if (this.handler == null) {
                final RecorderThread thread = new RecorderThread(this);
                thread.start();
                this.handler = new Handler(thread.obtainLooper());
            }
            final CountDownLatch latch = new CountDownLatch(1);
            this.handler.post(new LatchCountDownTask(this, latch));
            try {
                latch.await();
            }
            catch (final InterruptedException ex) {
                // Interruption ends the wait.
            }
        }
    }

    // Entry points used by the task classes.
    static void accessStartHandlerThread(EventRecorder recorder) {
        recorder.startHandlerThread();
    }

    static void accessUpdateSessionId(EventRecorder recorder, String sessionId) {
        recorder.updateSessionId(sessionId);
    }

    static void accessProcessEvent(EventRecorder recorder, Event<?, ?> event, SendPriority priority) {
        recorder.processEvent(event, priority);
    }

    static void accessLoadState(EventRecorder recorder) {
        recorder.loadState();
    }

    /**
     * Returns the commands view, which is the recorder itself.
     */
    static RecorderCommands accessCommands(EventRecorder recorder) {
        return recorder.commands;
    }
}
