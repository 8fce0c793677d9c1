/*
 * Exercises ApptimizeService and the MessageCoordinator hub in one Robolectric process that plays
 * both sides. The Service hands out the hub's Messenger, and a second MessageCoordinator over its
 * own SessionState acts as another process. The main looper is paused and idled by hand to control
 * when posted work runs. Results are read from ShadowLog and the event log through the helpers
 * logged, recorded and thrownIn, and every wait goes through await, which PreviewChannelTest also
 * uses.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The Service hands out the hub's Messenger; while the main looper stays paused its watchdog reports
     * THREAD_STALLED, and the report's details (the stalled threads' stacks) are recorded in the event log; a
     * second process that binds registers with the hub, after a message of a code the hub does not know, and hears
     * back that it is registered. A save in this process is broadcast through the hub, whose service name is a
     * blank literal: pruneDeadProcesses finds no ActivityManager and the update ends there, untold. When this
     * process's SDK stops, as a later setup takes over, the hub pauses the second process: it stores no more.
     */
    @Test
    public void serviceBindsPassesAMessageEachWayAndReportsAStalledMainThread() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        final Application app = RuntimeEnvironment.getApplication();
        final MessageCoordinator controller = Apptimize.getController();
        final ApptimizeContext log = Apptimize.core.getExperimentStore().eventLog;
        final Intent intent = new Intent(app, ApptimizeService.class);
        // the SDK's manifest declares the Service
        assertFalse(app.getPackageManager().queryIntentServices(intent, 0).isEmpty());

        // With the main looper paused, main-thread work cannot run, which is the stall the
        // watchdog reports.
        shadowOf(Looper.getMainLooper()).pause();
        // onCreate called in place: the controller's create() would idle the main looper once
        final ApptimizeService service = Robolectric.buildService(ApptimizeService.class, intent).get();
        service.onCreate();
        final IBinder binder = service.onBind(intent);
        // onBind returns the hub's own binder, so anything sent to it reaches the controller that
        // setup built.
        assertSame(controller.getServiceMessenger().getBinder(), binder);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return logged(ErrorCode.THREAD_STALLED.name());
            }
        }, 9000);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The test class name appears in the paused main thread's stack, so finding it in
                // a record shows the stacks were stored.
                return recorded(log, ServiceTest.class.getName());
            }
        }, 5000);

        new Messenger(binder).send(Message.obtain(null, 9));
        // Makes Robolectric answer a bindService for the Service's component with this binder, so
        // the second coordinator binds to the same hub.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        // the second process: a session of its own, whose coordinator binds to the Service
        final SessionState second = new SessionFactory().getValue();
        final MessageCoordinator other = new MessageCoordinator(app, null, second);
        assertFalse(other.registered);
        // Idling runs the posted bind and registration work; until then registered stays false.
        shadowOf(Looper.getMainLooper()).idle();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return other.registered;
            }
        }, 5000);

        ShadowLog.clear();
        // ShadowLog was cleared just before, so thrownIn sees only what this save led to.
        Apptimize.forceVariant(42L);
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return thrownIn("pruneDeadProcesses");
            }
        }, 5000);
        // Empty checksums show the second process heard nothing of the save.
        assertTrue(other.checksums.isEmpty());

        // Runs whatever is still posted before the next setup, so that work does not mix with the
        // stop of this SDK.
        shadowOf(Looper.getMainLooper()).idle();
        Apptimize.setup(app, "service-key");
        Apptimize.getAppKey();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return other.paused;
            }
        }, 5000);
        // The paused process's storage settings are disabled, so its later writes are not stored.
        assertFalse(second.storageSettings().isEnabled());
        service.onDestroy();
    }

    /**
     * A second process opens the registry on a lock file whose name is a blank literal: the lock falls on the
     * files directory itself and fails, and each typed read gives its default. The SDK's package declares no
     * Activity, so none runs in another process.
     */
    @Test
    public void aSecondProcessReadsDefaultsWhereTheRegistryCannotBeLocked() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertFalse(AppUtils.hasActivityInOtherProcess(app));
        new SessionFactory().getValue();
        final PreferencesStore registry = PreferencesStore.getInstance();
        final Field storage = PreferencesStore.class.getDeclaredField("storage");
        storage.setAccessible(true);
        // The in-process storage is saved so that finally can put it back, whatever open leaves in
        // the field.
        final Object inProcess = storage.get(registry);
        try {
            registry.open(app);
            // Each default differs from its type's zero value, so a pass shows the given default
            // was returned.
            assertTrue(registry.getBoolean(app, "flag", true));
            assertEquals(7L, registry.getLong(app, "count", 7L));
            assertEquals("none", registry.getString(app, "name", "none"));
        } finally {
            storage.set(registry, inProcess);
        }
    }

    /**
     * True when any log message contains text; the stall is found by its ErrorCode's name.
     */
    private static boolean logged(final String text) {
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean recorded(final ApptimizeContext log, final String text) {
        for (final JSONObject record : log.getPendingEvents()) {
            // Only records with a JSON object under the key "" are searched, since optJSONObject
            // gives null for a missing key or a value that is not an object.
            if (record.optJSONObject("") != null && record.optJSONObject("").toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only a NullPointerException whose top stack frame is the named method, so an
     * exception thrown deeper in a call from that method does not count.
     */
    private static boolean thrownIn(final String method) {
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.throwable instanceof NullPointerException
                    && item.throwable.getStackTrace()[0].getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls every 20 ms until the condition holds or millis pass, for example about 400 polls for
     * 8000 ms. It then checks the condition once more, so a timeout fails as an AssertionError
     * instead of returning quietly.
     */
    static void await(final BooleanSupplier condition, final long millis) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
