/*
 * Keeps the app's processes in step over Android Messengers. In the main process the coordinator
 * holds a ProcessMessengerHub and hands updates and pauses to it on the shared handler thread. In
 * any other process it binds to ApptimizeService, registers once bound, and sends checksum updates
 * only after a code 4 reply sets registered. The checksums map is filled from incoming code 1
 * messages so that an update is not sent back to where it came from. A code 5 message sets paused
 * and turns off storage. registered and paused are volatile because the handler thread writes them
 * while other threads read them.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messaging of this process with the others. In the process that runs the ApptimizeService it holds the
 * hub, whose Messenger the Service hands out; elsewhere it binds to the Service, registers with the hub, takes
 * in what the hub sends and sends the hub the saves of its own session.
 */
class MessageCoordinator {
    static final String TAG = MessageCoordinator.class.getSimpleName();

    private final Context appContext;
    private final ProcessMessengerHub hub;
    private final SessionState session;
    /**
     * Taken once at construction and sent in both registration and update messages.
     */
    private final int myPid = android.os.Process.myPid();
    /**
     * Created on the first bind and reused on every later bind.
     */
    private Messenger replyMessenger;

    /**
     * Used only when hub is null; onServiceLost clears it.
     */
    Messenger serviceMessenger;
    /**
     * Set true only when a code 4 message arrives; onServiceLost clears it, so updates stop until
     * the next registration.
     */
    volatile boolean registered;
    /**
     * Set by a code 5 message and never cleared in this class; once it is true, broadcastUpdate
     * sends nothing.
     */
    volatile boolean paused;
    // the state checksum of each key, as the hub last told it
    final Map<String, Long> checksums = new HashMap<String, Long>();

    /**
     * @param hub the hub when this process runs the Service, else null: then this binds to the Service
     */
    MessageCoordinator(Context context, ProcessMessengerHub hub, SessionState session) {
        // Keeps the application context, so the binding is not tied to the caller's component.
        this.appContext = context.getApplicationContext();
        this.hub = hub;
        this.session = session;
        // Stores the session's error reporter in ApptimizeService's static holder before any
        // binding starts.
        ApptimizeService.errorReporter.set(session.getErrorReporter());
        // Registers this coordinator with the session's settings before any message can arrive.
        session.getSettings().setCoordinator(this);
        if (hub == null) {
            // BIND_AUTO_CREATE creates the service if it is not running, so binding does not
            // depend on it having been started.
            appContext.bindService(new Intent(appContext, ApptimizeService.class), new MessengerConnection(this),
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds the coordinator of this process: with a hub in the app's main process, where the Service runs.
     */
    static MessageCoordinator create(Context context, SessionState session) {
        if (!isMainProcess(context)) {
            // this process's preference locks must hold against the main process's
            PreferencesStore.getInstance().open(context);
            return new MessageCoordinator(context, null, session);
        }
        // In the main process the hub is built from the session's settings, context and error
        // reporter, and no binding takes place.
        return new MessageCoordinator(context,
                new ProcessMessengerHub(session.getSettings(), context, session.getErrorReporter()), session);
    }

    private static boolean isMainProcess(Context context) {
        final List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        // getRunningAppProcesses can return null; in that case, and when this pid is not listed,
        // the process counts as the main one.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == android.os.Process.myPid()) {
                    // Only a process whose name equals the package name is the main one; any other
                    // name makes it secondary.
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return true;
    }

    /**
     * The Messenger of the hub: the one to hand out where this process holds the hub, else the bound one.
     */
    Messenger getServiceMessenger() {
        return hub != null ? hub.getMessenger() : serviceMessenger;
    }

    // registers with the hub, which answers on this process's own Messenger
    void onServiceBound() {
        if (replyMessenger == null) {
            // Replies are handled on the shared handler thread's looper, the same looper that
            // onHubThread posts to.
            replyMessenger = new Messenger(new MessageHandler(this, HandlerThreadHolder.getInstance().getLooper()));
        }
        final Bundle data = new Bundle();
        data.putInt(ProcessMessengerHub.strings[0], myPid);
        final Message register = Message.obtain();
        // processMessage sets registered when a code 4 message comes back.
        register.what = 4;
        register.setData(data);
        // replyTo is the Messenger that answers come back on; without it no reply could reach this
        // process.
        register.replyTo = replyMessenger;
        try {
            // Must run after serviceMessenger has been set. A RemoteException is logged, and
            // registered then stays false.
            serviceMessenger.send(register);
        } catch (RemoteException e) {
            Logger.errorAlways(TAG, String.valueOf(register.what), e);
        }
    }

    void onServiceLost() {
        // Clearing registered makes broadcastUpdate drop updates until the next bind registers
        // again.
        serviceMessenger = null;
        registered = false;
    }

    /**
     * Tells the other processes a key's new state checksum: through the hub where this process holds it, else by
     * sending the hub the update, which it takes in from the processes it registered.
     */
    void broadcastUpdate(final String key, final long checksum) {
        if (hub != null) {
            // In the main process the hub is only ever called on its handler thread, never on the
            // caller's thread.
            onHubThread(new Runnable() {
                @Override
                public void run() {
                    hub.broadcastUpdate(key, checksum);
                }
            });
            return;
        }
        // Read once, so a concurrent onServiceLost cannot null it between the check and the send.
        final Messenger messenger = serviceMessenger;
        // An update made before registration, after a pause or with no bound service is dropped,
        // not queued.
        if (!registered || paused || messenger == null) {
            return;
        }
        synchronized (checksums) {
            // For example, if the hub last reported key "x" at checksum 42, a local save that ends
            // at 42 sends nothing, while one that ends at 43 is sent.
            if (Long.valueOf(checksum).equals(checksums.get(key))) {
                // the state the hub told this process of: no news to the others
                return;
            }
        }
        final Bundle data = new Bundle();
        data.putString(ProcessMessengerHub.strings[10], key);
        data.putLong(ProcessMessengerHub.strings[8], checksum);
        // This pid goes along with the key and the checksum.
        data.putInt(ProcessMessengerHub.strings[12], myPid);
        final Message update = Message.obtain();
        update.what = 1;
        update.setData(data);
        try {
            messenger.send(update);
        } catch (RemoteException e) {
            Logger.errorAlways(TAG, String.valueOf(update.what), e);
        }
    }

    /**
     * The SDK of this process stops: where this process holds the hub, the others are paused.
     */
    void pause() {
        // Only the main process pauses the others; in any other process pause does nothing.
        if (hub != null) {
            onHubThread(new Runnable() {
                @Override
                public void run() {
                    hub.broadcastPause();
                }
            });
        }
    }

    // the hub's state is kept on the thread of its Handler
    private static void onHubThread(final Runnable task) {
        // Each call makes a new Handler on the shared looper, and posts to one looper run in order
        // on its single thread.
        new Handler(HandlerThreadHolder.getInstance().getLooper()).post(new Runnable() {
            @Override
            public void run() {
                ThreadRunner.run(ProcessMessengerHub.tag, task);
            }
        });
    }

    // the codes are those that the hub sends
    void processMessage(Message message) {
        final Bundle data = message.getData();
        switch (message.what) {
            case 1:
                // another process saved a key: its store here loads what was saved, unless already the same
                final String key = data.getString(ProcessMessengerHub.strings[1]);
                // getLong gives 0 and getString gives null when the entry is missing.
                final long checksum = data.getLong(ProcessMessengerHub.strings[2]);
                synchronized (checksums) {
                    // Recorded before apply, so if applying leads to a broadcastUpdate with this
                    // same checksum, that update is not sent back.
                    checksums.put(key, checksum);
                }
                session.getSettings().apply(key, checksum);
                break;
            case 4:
                registered = true;
                break;
            case 5:
                // the main process stopped: this one writes no more to the stores they share
                paused = true;
                // Turning storage off stops this process from writing the stores it shares with
                // the main process; nothing in this class turns it back on.
                session.storageSettings().setEnabled(false);
                break;
            default:
                // Unknown codes are logged as warnings and ignored.
                Logger.warning(TAG, String.valueOf(message.what));
                break;
        }
    }
}
