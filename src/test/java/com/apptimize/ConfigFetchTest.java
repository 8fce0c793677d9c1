package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 17: setup asks for config through ApiConnector.fetchConfig; the guard decides from its stored records. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    private static boolean warned(final String text) {
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == android.util.Log.WARN && text.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setupAsksItsServerForConfigAndTheBlankMethodEndsTheRequestBeforeItIsSent() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final AtomicInteger hits = new AtomicInteger();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            final String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
            ShadowLog.clear();

            // a property name the code does not know: setup stops before it builds anything or asks
            final ApptimizeCore before = Apptimize.core;
            final Properties unknown = new Properties();
            unknown.setProperty("server", address);
            Apptimize.setup(context, "config-key", new ApptimizeOptions(), unknown);
            assertFalse(Apptimize.getConfig().waitsForMetaData());
            assertSame(before, Apptimize.core);

            // the server's property name is a blank literal (ApptimizeCore.stringTable[0], [1]), as is every key
            final Properties properties = new Properties();
            properties.setProperty("", address);
            Apptimize.setup(context, "config-key", new ApptimizeOptions(), properties);
            Apptimize.getConfig();
            final long end = System.currentTimeMillis() + 5000;
            while (!warned(address) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // the request's method is a blank literal (ApiConnector.messages[17]): setRequestMethod throws before
            // anything is sent, and the request's own error branch (onStart) names the address it failed on
            assertTrue(warned(address));
            assertEquals(0, hits.get());
            // no stored record lists this device: the guard allows it; the enabled flag's key is the same blank
            assertTrue(Apptimize.callGuard.isAllowed());
            assertFalse(Apptimize.core.isEnabled());
        } finally {
            server.stop(0);
        }
    }
}
