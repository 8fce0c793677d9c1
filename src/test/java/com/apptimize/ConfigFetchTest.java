/*
 * Robolectric test that starts a local HTTP server on a free loopback port and runs Apptimize
 * setup against it twice, checking that no request ever reaches it. With an unknown property name,
 * setup leaves the existing core in place. With the blank property name, each metadata fetch (the
 * first after setup and another after refresh) ends before sending and logs a warning naming its
 * query. The helpers count WARN lines in ShadowLog and poll for them, because the fetch runs on
 * another thread. The guard and the disabled core are checked last.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Setup's experiment manager asks for the metadata through ApiConnector.fetchConfig at the address its
 * properties give; refresh() asks again; the guard decides from its stored records.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    /**
     * Counts WARN lines whose message equals text exactly; the tag is not checked, so a warning
     * from any logger counts.
     */
    private static int warnings(final String text) {
        int count = 0;
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == android.util.Log.WARN && text.equals(item.msg)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Polls every 20 ms for up to 5 s until count matching warnings appear, then asserts exactly
     * count, so an extra warning fails as well as a missing one.
     */
    private static void awaitWarnings(final String text, final int count) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while (warnings(text) < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, warnings(text));
    }

    @Test
    public void setupAsksItsServerForMetadataAndTheBlankMethodEndsTheRequestBeforeItIsSent() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                // hits counts every request that reaches the server, and the test expects it to
                // stay 0.
                hits.incrementAndGet();
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // The port is read after start, so the address carries the one the system chose.
            final String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
            // Clears earlier log lines so warnings() counts only this test's output.
            ShadowLog.clear();

            // a property name the code does not know: setup stops before it builds anything or asks
            final ApptimizeCore before = Apptimize.core;
            final Properties unknown = new Properties();
            unknown.setProperty("server", address);
            Apptimize.setup(context, "config-key", new ApptimizeOptions(), unknown);
            assertFalse(Apptimize.getConfig().waitsForMetaData());
            // assertSame proves that setup built no new core.
            assertSame(before, Apptimize.core);

            // the server's property name is a blank literal (ApptimizeCore.stringTable[0], [1]), as are those of the
            // environment and the platform, which the query joins to it and the app key with a blank separator; the
            // poll interval's name is blank too, and an address is no number: no request follows on its own
            final Properties properties = new Properties();
            properties.setProperty("", address);
            // The 300 ms timeout is the bound the getTestInfo timing check uses later.
            Apptimize.setup(context, "config-key", new ApptimizeOptions().setUpdateMetaDataTimeout(300L), properties);
            // A public call made so that setup's queued work has run before the warnings are
            // awaited.
            Apptimize.getAppKey();
            // the request's method is a blank literal (ApiConnector.messages[17]): setRequestMethod throws before
            // anything is sent, and the request's own error branch (onFailed) names the query it failed on
            final String query = address + "config-key" + address + address;
            awaitWarnings(query, 1);
            assertEquals(0, hits.get());

            // the enabled flag's name is the same blank, and an address is not "true": setup turned the SDK off, so
            // a call with a wait for metadata returns without one
            assertFalse(Apptimize.getConfig().waitsForMetaData());
            final long start = System.nanoTime();
            Apptimize.getTestInfo();
            // A call that waited the whole 300 ms timeout would fail this bound.
            assertTrue((System.nanoTime() - start) / 1000000L < 300);

            // refresh() asks again, and ends the same way
            Apptimize.refresh();
            // The count is cumulative, so 2 means refresh added exactly one warning.
            awaitWarnings(query, 2);
            assertEquals(0, hits.get());

            // no stored record lists this device: the guard allows it
            assertTrue(Apptimize.callGuard.isAllowed());
            assertFalse(Apptimize.core.isEnabled());
        } finally {
            // Runs in finally so the server stops even when an assertion fails; a delay of 0 stops
            // it at once.
            server.stop(0);
        }
    }
}
