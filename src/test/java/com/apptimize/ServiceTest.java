package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.function.BooleanSupplier;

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
     * THREAD_STALLED; a process that binds registers with the hub, after a message of a code the hub does not
     * know, and hears back that it is registered.
     */
    @Test
    public void serviceBindsPassesAMessageEachWayAndReportsAStalledMainThread() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        final Application app = RuntimeEnvironment.getApplication();
        final MessageCoordinator controller = Apptimize.getController();
        final Intent intent = new Intent(app, ApptimizeService.class);
        // the SDK's manifest declares the Service
        assertFalse(app.getPackageManager().queryIntentServices(intent, 0).isEmpty());

        shadowOf(Looper.getMainLooper()).pause();
        // onCreate called in place: the controller's create() would idle the main looper once
        final ApptimizeService service = Robolectric.buildService(ApptimizeService.class, intent).get();
        service.onCreate();
        final IBinder binder = service.onBind(intent);
        assertSame(controller.getServiceMessenger().getBinder(), binder);
        await(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(ErrorCode.THREAD_STALLED.name())), 9000);

        new Messenger(binder).send(Message.obtain(null, 9));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        assertFalse(controller.registered);
        assertTrue(app.bindService(intent, new MessengerConnection(controller), Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> controller.registered, 5000);
        service.onDestroy();
    }

    private static void await(final BooleanSupplier condition, final long millis) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
