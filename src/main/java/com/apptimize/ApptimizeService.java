/*
 * Returns a Messenger-based binder to clients that bind. It also runs a daemon PollingThread for
 * the life of the Service, but only when both a Messenger and an error reporter exist at creation.
 * onCreate builds the Messenger once. onBind gives no binder when it is missing, and onDestroy
 * interrupts the thread that onCreate may have started.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Service that the SDK's other processes bind to: it hands them the Messenger of the process hub, and
 * watches, while it runs, that the main thread and the dispatcher still move.
 */
public class ApptimizeService extends Service {
    static final String logTag = ApptimizeService.class.getSimpleName();
    // set by the MessageCoordinator that setup builds; the watchdog reports through it
    static final AtomicReference<ErrorReporter> errorReporter = new AtomicReference<ErrorReporter>();
    /**
     * Period handed to PollingThread when the watchdog is built; its unit is interpreted there.
     */
    private static final int WATCHDOG_INTERVAL = 5000;

    /**
     * Null when MessengerSupplier yields none, and onBind then refuses every bind by returning
     * null.
     */
    Messenger messenger;
    private PollingThread watchdog;

    /**
     * Reads a pair of values, turning a failure into the pair of its description and stack.
     */
    static ValuePair resolve(Callable<ValuePair> reader) {
        try {
            return reader.call();
        } catch (Exception e) {
            return new ValuePair(String.valueOf(e), Logger.stackTraceOf(e));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new MessengerSupplier(this).getValue();
        // The reporter must already be set before this Service is created, because one set later
        // never starts a watchdog for this instance.
        if (messenger != null && errorReporter.get() != null) {
            watchdog = new PollingThread(this, WATCHDOG_INTERVAL);
            // A daemon thread never keeps the process alive on its own.
            watchdog.setDaemon(true);
            watchdog.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (messenger == null) {
            return null;
        }
        // The messenger field only gates this call; the binder itself comes from
        // MessengerBinderProvider for this Service.
        return new MessengerBinderProvider(this).getValue();
    }

    @Override
    public void onDestroy() {
        // Null when onCreate skipped the watchdog, either because no messenger was built or
        // because no reporter was set.
        if (watchdog != null) {
            watchdog.interrupt();
        }
        super.onDestroy();
    }
}
