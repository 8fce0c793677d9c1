/*
 * A WebSocket client that reconnects on its own, driven by a ConnectionState field guarded by the
 * object's monitor. connect starts the session lifecycle, with retryHandler registered on it. The
 * onOpen, onTextMessage, onBinaryMessage and onError callbacks check the state first and only pass
 * messages to the listener while CONNECTED. Outgoing messages and incoming binary ones are
 * gzip-compressed JSON. scheduleReconnect moves to WAITING_RETRY and arms a timer with a
 * ReconnectTask after RECONNECT_TIME; reconnect sets RECONNECTING and opens the connection.
 * pendingRetry is shared by the error paths so that each reconnect attempt logs its failure once.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {
    static final String TAG = WebSocketClient.class.getSimpleName();

    //
    // Try to reconnect after: 3 sec
    //
    private static final int RECONNECT_TIME = 3 * 1000;

    private static final String[] STRINGS;

    private final WebSocketConnection connection;
    private final MessageListener listener;
    private final SessionState session;

    /**
     * Registered on the session lifecycle by each call to openSession.
     */
    private final LifecycleListener retryHandler;

    private final String url;
    /**
     * Holds at most one pending retry: scheduleReconnect cancels the old timer before making a new
     * one, and closeConnection cancels it.
     */
    Timer timer = null;
    private final TimerFactory timerFactory;

    /**
     * Built once, from the session's timer factory, around a SessionRestartTask for this client.
     */
    final DelayedTrigger restartTrigger;

    /**
     * Set once a failure has been logged while reconnecting and cleared by onOpen, so repeated
     * failures in one attempt log only once.
     */
    private boolean pendingRetry = false;

    /**
     * Starts as DISCONNECTED; every read and write in this class happens under the object's
     * monitor.
     */
    ConnectionState state = ConnectionState.DISCONNECTED;

    // Decodes the string constants of this class.
    static {
        // Twenty slots, filled in index order: the first pass takes the default branch and fills
        // slot 0, case k fills slot k + 1, and case 18 fills slot 19 and publishes the array.
        String[] strings = new String[20];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1 && length > 0) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 9;
                                break;
                            case 1:
                                key = 76;
                                break;
                            case 2:
                                key = 10;
                                break;
                            case 3:
                                key = 72;
                                break;
                            default:
                                key = 86;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String value = new String(buffer).intern();
                    int at = end;
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = strings;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = strings;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = strings;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = strings;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = strings;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = strings;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = strings;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = strings;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = strings;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = strings;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = strings;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = strings;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = strings;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = strings;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            target = strings;
                            index = 16;
                            encoded = "";
                            next = 15;
                            continue decode;
                        case 15:
                            target[index] = value;
                            target = strings;
                            index = 17;
                            encoded = "";
                            next = 16;
                            continue decode;
                        case 16:
                            target[index] = value;
                            target = strings;
                            index = 18;
                            encoded = "";
                            next = 17;
                            continue decode;
                        case 17:
                            target[index] = value;
                            target = strings;
                            index = 19;
                            encoded = "";
                            next = 18;
                            continue decode;
                        case 18:
                            target[index] = value;
                            STRINGS = strings;
                            break decode;
                        default:
                            target[index] = value;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * Builds the connection and the restart trigger, but opens nothing; state stays DISCONNECTED
     * until connect is called.
     */
    public WebSocketClient(String url,
                    ConnectionFactory connectionFactory,
                    MessageListener listener,
                    SessionState session) {
        retryHandler = new ServiceStateListener(this);

        this.url = url;
        this.listener = listener;
        this.session = session;
        this.timerFactory = session.getTimerFactory();

        List<String> subprotocols = Collections.emptyList();
        // The connection is made with no subprotocols, and its event handler is tied to this
        // client.
        this.connection = connectionFactory.create(URI.create(url), new WebSocketHandler(this, null), subprotocols);

        restartTrigger = this.session.getTimerFactory().createTrigger(new SessionRestartTask(this));
    }

    public synchronized boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Only acts from DISCONNECTED; in any other state it logs a warning and returns, so a second
     * call does not start a second session.
     */
    public synchronized void connect() {
        if (state != ConnectionState.DISCONNECTED) {
            Logger.warningConsole(TAG, STRINGS[11]);
            return;
        }
        state = ConnectionState.CONNECTING;

        // Runs while the monitor is still held, after the state has already moved to CONNECTING.
        openSession();
    }

    /**
     * Nothing to do once DISCONNECTED. While RECONNECTING, the state becomes CLOSING and
     * scheduleReconnect runs; that call sets WAITING_RETRY, arms the timer and notifies the
     * listener. While CONNECTED, the socket is closed and the state stays CLOSING. Any other state
     * is only logged.
     */
    public synchronized void disconnect() {
        if (state == ConnectionState.DISCONNECTED) {
            return;
        }

        if (state == ConnectionState.RECONNECTING) {
            DebugLog.pause();

            state = ConnectionState.CLOSING;

            // Nested entry into the monitor is allowed, because Java locks are reentrant.
            scheduleReconnect(STRINGS[0]);

            return;
        }

        if (state == ConnectionState.CONNECTED) {
            DebugLog.pause();

            state = ConnectionState.CLOSING;

            connection.close();

            return;
        }

        Logger.debugConsole(TAG, STRINGS[1]);
    }

    /**
     * Unconditional: it cancels any pending retry timer, closes the socket and sets DISCONNECTED.
     * A late onOpen then closes the socket again, and a later scheduleReconnect only stops the
     * session.
     */
    public synchronized void closeConnection() {
        DebugLog.pause();
        if (timer != null) {
            timer.cancel();
        }
        connection.close();
        state = ConnectionState.DISCONNECTED;
    }

    /**
     * The state is checked under the lock, but compression and writing happen outside it. A
     * failure to compress or write is logged and not thrown.
     */
    public void send(JSONObject message) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                Logger.warningConsole(TAG, STRINGS[3]
                        + message.toString());
                return;
            }
        }
        DebugLog.logMessage("", message);
        try {
            byte[] data = CryptoUtils.gzipCompress(message.toString());
            connection.write(data);
        } catch (IOException e) {
            Logger.errorConsole(TAG, STRINGS[2], e);
        }
    }

    /**
     * From DISCONNECTED, the socket that just opened is closed again. From CLOSING, it is ignored
     * and the state is left as it is. Any other state becomes CONNECTED, with a warning unless it
     * came from RECONNECTING, for example when it came from CONNECTING.
     */
    final void onOpen() {
        synchronized (this) {

            if (state == ConnectionState.DISCONNECTED) {
                connection.close();
                return;
            }

            if (state == ConnectionState.CLOSING) {
                return;
            }

            if (state != ConnectionState.RECONNECTING) {
                Logger.warningConsole(TAG, STRINGS[10] + state);
            }
            // Clearing this lets the next failed reconnect attempt log again.
            pendingRetry = false;
            state = ConnectionState.CONNECTED;
            DebugLog.resume();
        }
        // Runs after the monitor is released, so listener.onConnected is not called while the lock
        // is held.
        Logger.debugAlwaysConsole(TAG, STRINGS[9]);
        listener.onConnected();
    }

    /**
     * Text frames are parsed as plain JSON, while binary frames are gunzipped first. Frames that
     * arrive when not CONNECTED are logged and dropped, and a parse failure is logged, not thrown.
     */
    void onTextMessage(String payload) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                Logger.debugConsole(TAG, STRINGS[5] + payload);
                return;
            }
        }

        try {
            JSONObject message = new JSONObject(payload);
            DebugLog.logMessage("", message);
            listener.onMessage(message);
        }
        catch (JSONException e) {
            Logger.errorConsole(TAG, STRINGS[4], e);
        }
    }

    /**
     * A decompression failure is logged without the exception, and a parse failure is logged with
     * it.
     */
    void onBinaryMessage(byte[] payload) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                Logger.debugConsole(TAG, STRINGS[8]);
                return;
            }
        }

        try {
            JSONObject message = new JSONObject(CryptoUtils.gzipDecompressToString(payload));
            DebugLog.logMessage("", message);
            listener.onMessage(message);
        }
        catch (IOException e) {
            Logger.errorConsole(TAG, STRINGS[7]);
        }
        catch (JSONException e) {
            Logger.errorConsole(TAG, STRINGS[6], e);
        }
    }

    /**
     * Registers the handler before starting the lifecycle, and does so again on every connect.
     */
    final void openSession() {
        session.getLifecycle().register(retryHandler);
        session.getLifecycle().start();
    }

    /**
     * Called from scheduleReconnect when the client is already DISCONNECTED, so no further retries
     * are armed.
     */
    final void closeSession() {
        session.getLifecycle().stop();
    }

    /**
     * Warns when called from any state other than WAITING_RETRY, but still goes ahead unless the
     * state is DISCONNECTED. The connection is opened while the lock is held.
     */
    final synchronized void reconnect() {
        if (state != ConnectionState.WAITING_RETRY) {
            Logger.warningConsole(TAG, STRINGS[18] + state);
        }
        if (state == ConnectionState.DISCONNECTED) {
            Logger.debugConsole(TAG, STRINGS[19]);
            return;
        }

        state = ConnectionState.RECONNECTING;

        connection.open();
    }

    /**
     * Silent in CLOSING or DISCONNECTED. In RECONNECTING it logs only until pendingRetry is set;
     * in other states it logs on every call and sets pendingRetry. The message is STRINGS[15] when
     * reconnecting and STRINGS[17] otherwise, each followed by STRINGS[16].
     */
    private synchronized void logNotConnected() {
        if (state == ConnectionState.CLOSING || state == ConnectionState.DISCONNECTED) return;

        if (!pendingRetry || state != ConnectionState.RECONNECTING) {
            pendingRetry = true;

            String logMsg = state == ConnectionState.RECONNECTING
                    ? STRINGS[15]
                    : STRINGS[17];

            Logger.errorAlways(TAG, logMsg + STRINGS[16]);
        }
    }

    /**
     * Errors in CLOSING or DISCONNECTED are only debug-logged. In RECONNECTING, only the first
     * error is logged, without the exception, until onOpen clears pendingRetry. Errors in any
     * other state are always logged with the exception.
     */
    synchronized void onError(Exception error) {
        if (state == ConnectionState.CLOSING || state == ConnectionState.DISCONNECTED) {
            Logger.debugConsole(TAG, STRINGS[13], error);
            return;
        }
        if (state == ConnectionState.RECONNECTING) {
            if (pendingRetry) {
                // log only once until the connection is opened again
                return;
            }
            pendingRetry = true;

            Logger.errorAlways(TAG, STRINGS[12]);
            return;
        }

        Logger.errorAlwaysConsole(TAG, STRINGS[14], error);
    }

    /**
     * If DISCONNECTED, it stops the session and arms no timer. Otherwise it logs, sets
     * WAITING_RETRY, replaces any pending timer and schedules a ReconnectTask after 3000 ms. The
     * finally block calls listener.onRetryDone on every path, including the early return and any
     * exception.
     */
    final void scheduleReconnect(String reason) {
        try {
            synchronized (this) {
                if (state == ConnectionState.DISCONNECTED) {
                    closeSession();
                    return;
                }
                logNotConnected();

                state = ConnectionState.WAITING_RETRY;

                if (timer != null) {
                    timer.cancel();
                }

                // A new Timer is needed for each retry; the old one was cancelled just above.
                timer = timerFactory.newTimer();

                timer.schedule(
                        new ReconnectTask(this),
                        RECONNECT_TIME
                );
            }
        } finally {
            listener.onRetryDone();
        }
    }

}
