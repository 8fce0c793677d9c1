package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messaging of this process with the others. In the process that runs the ApptimizeService it holds the
 * hub, whose Messenger the Service hands out; elsewhere it binds to the Service, registers with the hub and
 * takes in what the hub sends.
 */
class MessageCoordinator {
    static final String TAG = MessageCoordinator.class.getSimpleName();

    private final Context appContext;
    private final ProcessMessengerHub hub;
    private final int myPid = android.os.Process.myPid();
    private Messenger replyMessenger;

    Messenger serviceMessenger;
    volatile boolean registered;
    volatile boolean paused;
    final Map<String, Long> values = new HashMap<String, Long>();
    final Map<String, Bundle> bundles = new HashMap<String, Bundle>();

    /**
     * @param hub the hub when this process runs the Service, else null: then this binds to the Service
     */
    MessageCoordinator(Context context, ProcessMessengerHub hub, ErrorReporter reporter) {
        this.appContext = context.getApplicationContext();
        this.hub = hub;
        ApptimizeService.errorReporter.set(reporter);
        if (hub == null) {
            appContext.bindService(new Intent(appContext, ApptimizeService.class), new MessengerConnection(this),
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds the coordinator of this process: with a hub in the app's main process, where the Service runs.
     */
    static MessageCoordinator create(Context context, Settings settings, ErrorReporter reporter) {
        final ProcessMessengerHub hub = isMainProcess(context) ? new ProcessMessengerHub(settings, context, reporter) : null;
        return new MessageCoordinator(context, hub, reporter);
    }

    private static boolean isMainProcess(Context context) {
        final List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == android.os.Process.myPid()) {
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
            replyMessenger = new Messenger(new MessageHandler(this, HandlerThreadHolder.getInstance().getLooper()));
        }
        final Bundle data = new Bundle();
        data.putInt(ProcessMessengerHub.strings[0], myPid);
        final Message register = Message.obtain();
        register.what = 4;
        register.setData(data);
        register.replyTo = replyMessenger;
        try {
            serviceMessenger.send(register);
        } catch (RemoteException e) {
            Logger.errorAlways(TAG, String.valueOf(register.what), e);
        }
    }

    void onServiceLost() {
        serviceMessenger = null;
        registered = false;
    }

    // the codes are those that the hub sends
    void processMessage(Message message) {
        final Bundle data = message.getData();
        switch (message.what) {
            case 1:
                values.put(data.getString(ProcessMessengerHub.strings[1]), data.getLong(ProcessMessengerHub.strings[2]));
                break;
            case 2:
                bundles.put(data.getString(ProcessMessengerHub.strings[4]) + data.getString(ProcessMessengerHub.strings[3]),
                        data);
                break;
            case 4:
                registered = true;
                break;
            case 5:
                paused = true;
                break;
            default:
                Logger.warning(TAG, String.valueOf(message.what));
                break;
        }
    }
}
