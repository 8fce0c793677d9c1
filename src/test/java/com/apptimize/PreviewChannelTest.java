/*
 * Drives the SDK's preview channel end to end under Robolectric. First the sender that setup built
 * is watched through its foreground retry and its background close. Then an SDK WebSocketClient is
 * pointed at a local Server from the java_websocket library. Events flow from the facade into
 * EventSink's pendingQueue, which is read by reflection, and frames flow from the Server through a
 * wrapping MessageListener that forwards to the SDK's SenderCallback and keeps its own copy. Each
 * phase waits with ServiceTest.await, so steps run in order and fail only after their timeout.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreviewChannelTest {
    /**
     * The channel that setup built has a blank address: in the foreground it tries, fails and waits for a retry;
     * in the background it closes. A client of the SDK's own classes on an address of the test's server connects
     * (ServiceStateListener), takes in text messages (a bad one is dropped), cannot send (gzip with a blank
     * charset), reopens after the server closes it (ReconnectTask), and closes (DelayedTrigger runs after the session).
     * Recorded events are queued for the channel; an image answer among the messages lands in the cache of the
     * image loader of the handler that setup gave the channel.
     */
    @Test
    public void previewChannelConnectsRetriesReceivesAndCloses() throws Exception {
        // setup() takes the activity through create, start and resume, so the SDK sees a
        // foreground app and its channel tries to connect.
        final ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        final EventSink sink = Apptimize.core.getEventSink();
        // The sender is kept so its state and timer can still be checked after the activity goes
        // to the background.
        final WebSocketClient blank = sink.sender;
        ServiceTest.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The timer must be non-null here because the check after closing calls schedule
                // on this same field.
                return blank.state == ConnectionState.WAITING_RETRY && blank.timer != null;
            }
        }, 8000);
        assertFalse(sink.isConnected());
        Apptimize.setUserAttribute("plan", "gold");
        // each event that the recorder records (a tracked value here) is queued for the channel
        Apptimize.track("tapped", 1.0);
        // pendingQueue is private, so reflection reads it; each poll appends whatever getAll
        // returns, so messages seen in earlier polls stay in queued.
        final Field queue = EventSink.class.getDeclaredField("pendingQueue");
        queue.setAccessible(true);
        final MessageQueue<?> pending = (MessageQueue<?>) queue.get(sink);
        final List<Object> queued = new CopyOnWriteArrayList<Object>();
        ServiceTest.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (final Object message : pending.getAll()) {
                    queued.add(message);
                }
                // Waits until the newest queued message holds a JSON object under the key "", the
                // shape a tracked event's record has.
                return queued.size() > 0 && ((JSONObject) queued.get(queued.size() - 1)).optJSONObject("") != null;
            }
        }, 8000);
        // Pause then stop puts the app in the background, and the next wait expects the blank
        // sender to reach DISCONNECTED.
        activity.pause().stop();
        ServiceTest.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return blank.state == ConnectionState.DISCONNECTED;
            }
        }, 8000);
        // closing cancelled the retry timer: it takes no more tasks
        try {
            // Timer.schedule throws IllegalStateException once the Timer is cancelled, so reaching
            // fail() would mean the retry timer still accepts tasks.
            blank.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail();
        } catch (final IllegalStateException expected) {
        }

        // Port 0 on the loopback address lets the system pick a free port, so getPort is only
        // trusted after onStart has set started.
        final Server server = new Server();
        server.start();
        try {
            ServiceTest.await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return server.getPort() > 0 && server.started;
                }
            }, 8000);
            // The wrapper forwards every callback to a SenderCallback over the sink, whose
            // handling puts the image answer in the handler's cache checked below, and it keeps
            // each parsed message in received for counting.
            final MessageListener callback = new SenderCallback(sink, null);
            final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
            final WebSocketClient client = new WebSocketClient("ws://127.0.0.1:" + server.getPort(),
                    new ConnectionFactory(), new MessageListener() {
                        public void onConnected() { callback.onConnected(); }
                        public void onMessage(final JSONObject message) { callback.onMessage(message); received.add(message); }
                        public void onRetryDone() { callback.onRetryDone(); }
                    }, sink.state);
            client.connect();
            ServiceTest.await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return client.isConnected() && server.opened.get() == 1;
                }
            }, 8000);
            // The server never counts this send: the final check expects 0 messages.
            client.send(new JSONObject().put("variables", 2));
            for (final WebSocket socket : server.getConnections()) {
                // Four frames and then a close: two command objects, a line that is not JSON and
                // is dropped, and an image answer. So received ends as [command 1, command 2,
                // image], and index 1 holds command 2.
                socket.send("{\"command\":1}");
                socket.send("not json");
                socket.send("{\"command\":2}");
                socket.send(new JSONObject().put("", VisualChangesTest.PNG).toString());
                // A close from the server side starts the client's reconnect, which is why the
                // next wait expects WAITING_RETRY.
                socket.close();
            }
            ServiceTest.await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return received.size() == 3 && client.state == ConnectionState.WAITING_RETRY;
                }
            }, 8000);
            assertEquals(2, received.get(1).getInt("command"));
            // an image answer (its data and URI share the hidden key "") goes to setup's handler: the loader keeps it
            final Bitmap image = ((PreviewCommandHandler) sink.handler).changes.images.fetcher
                    .getCached(new URI(VisualChangesTest.PNG));
            // A bitmap 3 pixels high coming back from getCached shows the image answer reached the
            // loader's cache.
            assertEquals(3, image.getHeight());
            ServiceTest.await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    // opened reaching 2 shows the reconnect opened a second socket on the same
                    // server.
                    return client.isConnected() && server.opened.get() == 2;
                }
            }, 8000);

            // Ending the second socket brings the server's close count to 2, one per socket, and
            // the wait also needs the restart trigger to have fired.
            client.closeConnection();
            ServiceTest.await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return server.closed.get() == 2 && client.restartTrigger.fired;
                }
            }, 8000);
            assertEquals(ConnectionState.DISCONNECTED, client.state);
            assertEquals(0, server.messages.get());
            assertEquals(ConnectionState.DISCONNECTED, blank.state);
        } finally {
            // Runs even when an assertion fails, waiting up to 1000 ms for the server's threads,
            // so the port and threads do not outlive the test.
            server.stop(1000);
        }
    }

    /**
     * Only counts lifecycle callbacks and incoming messages; it sends nothing by itself, and the
     * test sends through getConnections.
     */
    private static final class Server extends WebSocketServer {
        final AtomicInteger opened = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();
        final AtomicInteger messages = new AtomicInteger();
        /**
         * volatile because onStart runs on the server's thread while the test thread polls the
         * field.
         */
        volatile boolean started;

        Server() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onOpen(final WebSocket socket, final ClientHandshake handshake) {
            opened.incrementAndGet();
        }

        @Override
        public void onClose(final WebSocket socket, final int code, final String reason, final boolean remote) {
            closed.incrementAndGet();
        }

        @Override
        public void onMessage(final WebSocket socket, final String message) {
            messages.incrementAndGet();
        }

        @Override
        public void onMessage(final WebSocket socket, final java.nio.ByteBuffer message) {
            messages.incrementAndGet();
        }

        @Override
        public void onError(final WebSocket socket, final Exception error) {
        }
    }
}
