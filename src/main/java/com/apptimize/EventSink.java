/*
 * Connects the app to a remote command channel. Outgoing events, notices, value reads and variable
 * listings are built as JSON and handed to a WebSocketClient. Incoming commands are routed by
 * their type field to the experiment store, a refresh hook or an optional command handler. The
 * sender connects only while the sink is not shut down, not disabled and in the foreground;
 * backgrounding, disabling or shutting down closes the connection. Messages queued before one
 * particular command sets the suspended flag wait in pendingQueue and are replayed when that
 * command arrives. JSON keys and log texts come from a table decoded once in the static
 * initializer.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSink {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String logTag = EventSink.class.getSimpleName();

    /**
     * Several methods copy this into a local at entry, so a change made by another thread partway
     * through a call does not alter that call's branching.
     */
    public static boolean debugEnabled;

    // message strings, decoded once when the class is loaded
    private static final String[] strings;

    static {
        // The table holds 69 entries, so every index used below, 0 through 68, is in range.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Sized from the encoded table so each decoded entry keeps the same index it had there.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decode(String value) {
        // Each char is XORed with a key chosen by its position modulo 5; for example, position 7
        // gives 7 % 5 = 2 and uses 89. Because XOR undoes itself, decoding a result again returns
        // the input.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The sink starts as if the app were backgrounded, so neither flush nor flushIfReady connects
     * until setInBackground(false) is called. The callbacks given to the sender and the experiment
     * store receive this sink.
     */
    public EventSink(String appKey, String deviceId, String sdkVersion, String url, ConnectionFactory connectionFactory, ExperimentStore experimentStore, Refreshable refreshable, SessionState state, boolean disabled) {
        boolean debug = debugEnabled;
        this.inBackground = true;
        this.shutdown = false;
        this.suspended = false;
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.sdkVersion = sdkVersion;
        this.pendingQueue = new MessageQueue<>(10);
        this.sender = new WebSocketClient(url, connectionFactory, new SenderCallback(this, null), state);
        this.experimentStore = experimentStore;
        this.refreshable = refreshable;
        this.state = state;
        this.disabled = disabled;
        this.experimentStore.addEventListener(new ForwardingListener(this, null));

        if (debug) PollTask.enabled = !PollTask.enabled;
    }

    /**
     * Public connect request with the same guards as flushIfReady: nothing happens after shutdown,
     * while disabled or while in the background.
     */
    public synchronized void flush() {
        if ( shutdown || disabled ) {
            return;
        }
        if ( inBackground ) {
            return;
        }
        sender.connect();
    }

    /**
     * These accessors are synchronized so that queueMessage and handleCommand, which are not, read
     * and write the flag under the sink's lock.
     */
    private synchronized void setSuspended(boolean value) {
        this.suspended = value;
    }
    private synchronized boolean isSuspended () {
        return this.suspended;
    }


    public void subscribe(AppStateObservable observable) {
        // Each call registers a newly created LifecycleForwarder for this sink.
        observable.addListener(new LifecycleForwarder(this, null));
    }

    public void setHandler(CommandHandler handler) {
        // The handler is optional; while it is null, handler-dependent commands log a console
        // warning instead of acting.
        this.handler = handler;
    }

    /**
     * Backgrounding closes the connection. Foregrounding asks flushIfReady to connect, and that
     * still refuses after shutdown or while disabled.
     */
    synchronized void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if ( inBackground ) {
            suspendSender();
            if (!debugEnabled) return;
        }
        flushIfReady();
    }

    /**
     * For example, false to true closes the connection; true to false reconnects only if the app
     * is in the foreground and the sink is not shut down; passing the current value does nothing.
     */
    public synchronized void setDisabled(boolean disabled) {
        // only going to do work if the disabled state has changed
        if ( this.disabled == disabled ) {
            return;
        }

        this.disabled = disabled;

        if ( disabled ) {
            suspendSender();
            if (!debugEnabled) return;
        }

        flushIfReady();
    }

    /**
     * Nothing in this class clears this flag, so after this call flush and flushIfReady never
     * connect again.
     */
    public synchronized void shutdown() {
        shutdown = true;
        suspendSender();
    }

    /**
     * Called only from synchronized methods, so it always runs under the sink's lock.
     */
    private void suspendSender() {
        sender.closeConnection();
    }

    private synchronized void flushIfReady() {
        if ( shutdown ) {
            return;
        }
        if ( disabled ) {
            return;
        }
        if ( inBackground ) {
            return;
        }

        sender.connect();
    }

    /**
     * Dispatches on the command's type string by comparing it with decoded table entries in a
     * fixed order. In normal mode each matched branch returns after its action; a type that
     * matches no branch reaches the end, where it is logged and the sender is disconnected.
     */
    public void handleCommand(JSONObject command, SessionState state) {
        boolean debug = debugEnabled;
        String commandType = command.optString(strings[43]);

        if (commandType == null) {
            Logger.error(logTag, strings[37]);
            sender.disconnect();
            if (!debug) return;
        }

        if (commandType.equals(strings[35])) {
            // The store is flushed even when no handler is installed; only the handler refresh is
            // skipped.
            experimentStore.flushAll();
            if (handler == null) {
                return;
            }
            handler.refresh();
            if (!debug) return;
        }

        if (commandType.equals(strings[30])) {
            logServerMessage(command);
            if (!debug) return;
        }

        if (commandType.equals(strings[28])) {
            handleUnsupported(command);
            if (!debug) return;
        }

        if (commandType.equals(strings[21])) {
            resetStore();
            if (!debug) return;
        }

        if (commandType.equals(strings[23])) {
            return;
        }

        if (commandType.equals(strings[20])) {
            refreshable.refresh();
            if (!debug) return;
        }

        if (commandType.equals(strings[38])) {
            if (handler == null) {
                Logger.warningConsole(logTag, strings[34]);
                if (!debug) return;
            }
            handler.select(command);
            if (!debug) return;
        }

        if (commandType.equals(strings[48])) {
            if (handler == null) {
                Logger.warningConsole(logTag, strings[29]);
                if (!debug) return;
            }
            handler.capture(command);
            if (!debug) return;
        }

        if (commandType.equals(strings[46])) {
            if (handler == null) {
                Logger.warningConsole(logTag, strings[39]);
                if (!debug) return;
            }
            handler.highlight(command);
            if (!debug) return;
        }

        if (commandType.equals(strings[19])) {
            if (handler == null) {
                Logger.warningConsole(logTag, strings[26]);
                if (!debug) return;
            }
            handler.apply(command);
            if (!debug) return;
        }

        if (commandType.equals(strings[22])) {
            if (handler == null) {
                Logger.warningConsole(logTag, strings[31]);
                if (!debug) return;
            }
            // Handler-dependent branches follow one pattern: warn when the handler is missing,
            // otherwise pass the whole command to it. This one also refreshes after updating.
            handler.update(command);
            handler.refresh();

            if (!debug) return;
        }

        if (commandType.equals(strings[36])) {
            // The flag is set before the replay, so any message queued from here on goes straight
            // to sendMessage instead of joining pendingQueue.
            setSuspended(true);
            DiagnosticsLog.report();
            // now send over queued messages
            sendPending();

            if (!debug) return;
        }

        if (commandType.equals(strings[18])) {
            if (handler == null) {
                Logger.warningConsole(logTag, strings[41]);
                if (!debug) return;
            }
            handler.preview(command);
            if (!debug) return;
        }

        if (commandType.equals(strings[44])) {
            try {
                // The payload sub-object is parsed against the given session state and stored. Its
                // events are then sent with a snapshot of the store's current user, customer,
                // attribute and targeting data.
                ExecutionData execData = ExecutionData.fromJson(command.getJSONObject(strings[27]), state);
                experimentStore.store(execData);

                // now send the events to the server
                final UserAttributesData userAttributesData = new UserAttributesData(experimentStore.getUserId(),
                        experimentStore.getCustomerUserId(), experimentStore.getAttributes(),
                        experimentStore.getCustomAttributes(), experimentStore.getTargetingIds(), experimentStore.getSessionAttributes(),
                        ConfigData.DEFAULT, -1);

                sendEvents(execData.getEvents(), userAttributesData);
                return;
            } catch (InvalidDataException e) {
                // Malformed execution data is logged and the command ends here without falling
                // through.
                Logger.warning(logTag, strings[24], e);
                return;
            } catch (JSONException e) {
                Logger.warning(logTag, strings[25], e);
                if (!debug) return;
            }
        }

        if (commandType.equals(strings[33])) {
            sendVariableKeys();
            if (!debug) return;
        }

        if (commandType.equals(strings[42])) {
            // optInt yields 0 for a missing field, so only an explicit value of 8 takes this path.
            // It shuts the sink down for good and logs an error that includes the sender URL only
            // when the URL differs from a fixed table entry.
            if (command.optInt(strings[47]) == 8) {
                shutdown();
                String extraInfo = "";
                if (!strings[17].equals(sender.getUrl())) {
                    extraInfo = strings[32] + sender.getUrl();
                }
                Logger.errorAlwaysConsole(logTag, strings[50] + extraInfo + strings[45]);
                if (!debug) return;
            }
            Logger.warningAlwaysConsole(logTag, strings[49] + command);
            sender.disconnect();
            if (!debug) return;
        }

        // unrecognized command type
        Logger.warningAlwaysConsole(logTag, strings[40] + command);
        sender.disconnect();
    }

    public boolean isConnected() {
        return sender.isConnected();
    }

    public void sendMessage(JSONObject message) {
        // Every message sent through here is wrapped the same way: a fixed type string under one
        // key and the message under another. It goes directly to the sender without passing
        // through pendingQueue.
        JSONObject data = new JSONObject();
        try {
            data.put(strings[61], strings[62]);
            data.put(strings[60], message);
            sender.send(data);
        } catch (JSONException e) {
            Logger.error(logTag, strings[63], e);
        }
    }

    public void queueMessage(JSONObject message) {
        // Until the suspended flag is set, messages wait in pendingQueue for sendPending;
        // afterward they are sent at once.
        if (isSuspended()) {
            sendMessage(message);
            if (!debugEnabled) return;
        }
        pendingQueue.add(message);
    }

    private void sendPending() {
        boolean debug = debugEnabled;
        // Messages are wrapped and sent one at a time, in the order getAll returns them.
        for (JSONObject data : pendingQueue.getAll()) {
            sendMessage(data);
            if (debug) break;
        }
    }

    public void logServerMessage(JSONObject command) {
        try {
            // getString throws when the field is absent, so a command without a message is logged
            // as an error rather than propagated.
            String message = command.getString(strings[15]);
            Logger.infoAlwaysConsole(logTag, strings[16] + message);
        } catch (JSONException e) {
            Logger.error(logTag, strings[14], e);
        }
    }

    private void handleUnsupported(JSONObject command) {
        Logger.warningAlwaysConsole(logTag, strings[59] + command);
    }

    private void resetStore() {
        experimentStore.flushAll();
    }

    // Reports what a visual change that shows names (ViewWatcher): that experiment has run.
    public void send(Object event) {
        // A null event is ignored; otherwise the store receives the event's toString().
        if (event != null) {
            experimentStore.runTest(event.toString());
        }
    }

    public void sendEvent(String eventId, EventType eventType, Map<String, Object> properties) {
        try {
            // Sent through sendMessage rather than queued, so events go out even before the
            // suspended flag is set. The properties map is converted with the JSONObject(Map)
            // constructor.
            JSONObject data = new JSONObject();
            data.put(strings[5], strings[3]);
            data.put(strings[4], eventId);
            data.put(strings[1], eventType.getKey());
            data.put(strings[2], new JSONObject(properties));
            sendMessage(data);
        } catch (JSONException e) {
            Logger.error(logTag, strings[0]);
        }
    }

    public void sendNotice(String deviceTokenString) {
        try {
            // Queued, so the notice waits in pendingQueue until the suspended flag is set.
            JSONObject data = new JSONObject();
            data.put(strings[58], strings[57]);
            data.put(strings[55], deviceTokenString);
            queueMessage(data);
        } catch (JSONException e) {
            Logger.error(logTag, strings[56]);
        }
    }

    public void sendValueRead(long testId) {
        try {
            // Queued like notices; the debug log line is written right after queueing, whether the
            // message was sent or held.
            JSONObject data = new JSONObject();
            data.put(strings[68], strings[66]);
            data.put(strings[67], testId);
            queueMessage(data);
            DebugLog.log(strings[64]);
        } catch (JSONException e) {
            Logger.error(logTag, strings[65]);
        }
    }

    public void sendEvents(List<StoredEvent> events, UserAttributesData userAttributesData) {
        boolean debug = debugEnabled;
        try {
            // An empty or fully skipped list still sends a message containing an empty array. Each
            // kept event is serialized by StoredEventJson together with the shared user
            // attributes.
            JSONObject data = new JSONObject();
            data.put(strings[7], strings[9]);
            JSONArray jsonEvents = new JSONArray();
            for (StoredEvent event : events) {
                // skip events without an id
                Long eventId = event.getId();
                if (eventId != null || debug) {
                    jsonEvents.put(new StoredEventJson(this, eventId, event, userAttributesData));
                }
                if (debug) break;
            }
            data.put(strings[8], jsonEvents);
            sendMessage(data);
        } catch (JSONException e) {
            Logger.error(logTag, strings[6]);
        }
    }

    public void sendVariableKeys() {
        boolean debug = debugEnabled;
        try {
            // Lists only the keys of the store's default-scope entries. The result goes to
            // sender.send directly, without the sendMessage envelope.
            JSONObject data = new JSONObject();
            data.put(strings[11], strings[10]);
            JSONArray arrayData = new JSONArray();
            for (String key : experimentStore.getEntries(Scope.defaultScope()).keySet()) {
                arrayData.put(key);
                if (debug) break;
            }
            data.put(strings[13], arrayData);
            sender.send(data);
        } catch (JSONException e) {
            Logger.error(logTag, strings[12]);
        }
    }

    public void sendVariables() {
        boolean debug = debugEnabled;
        try {
            JSONObject data = new JSONObject();
            data.put(strings[51], strings[52]);
            JSONArray jsonVars = new JSONArray();
            // The nested loops flatten every registered variable list into one array; each entry
            // holds the variable, its name and its default value.
            for (List<ApptimizeVar<?>> varList : VariableRegistry.getAll().values()) {
                for (ApptimizeVar<?> var : varList) {
                    String name = VarAccessor.getName(var);
                    Object value = VarAccessor.getDefaultValue(var);
                    jsonVars.put(new VariableEntry(this, var, name, value));
                    if (debug) break;
                }
                if (debug) break;
            }
            data.put(strings[54], jsonVars);

            sender.send(data);
        } catch (JSONException e) {
            Logger.error(logTag, strings[53]);
        }
    }

    static void accessSetSuspended(EventSink sink, boolean value) {
        // Package-private static route to the private setSuspended, so other classes in the
        // package can set the flag under the sink's lock.
        sink.setSuspended(value);
    }

    /**
     * Package-visible identifiers fixed at construction.
     */
    final String appKey;
    final String deviceId;
    final String sdkVersion;
    /**
     * These four flags are read and written only in synchronized methods, so each check and the
     * connect or close that follows it happen under the sink's lock.
     */
    private boolean inBackground;
    private boolean disabled;
    private boolean shutdown;
    private boolean suspended;

    /**
     * Holds messages queued before the suspended flag is set; sendPending replays them.
     */
    private final MessageQueue<JSONObject> pendingQueue;

    SessionState state;
    /**
     * Assigned without synchronization by setHandler and read by handleCommand.
     */
    CommandHandler handler;

    final WebSocketClient sender;
    private final ExperimentStore experimentStore;
    private final Refreshable refreshable;
}
