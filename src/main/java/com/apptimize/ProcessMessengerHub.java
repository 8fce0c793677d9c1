/*
 * Serves as the hub for Messenger-based messaging between the app's processes, with one handler on
 * a shared handler thread. Clients register with their pid and reply Messenger. Each gets a code 4
 * reply, then either a code 5 pause notice or the bundles stored so far as code 2 messages. Value
 * updates sent by processes are replayed on a local sink and checked against the value the sender
 * expected, and mismatches are logged and reported. The hub also grants one foreground owner by
 * pid, and it removes clients whose processes no longer run before each broadcast.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessMessengerHub extends MessengerEndpoint {
    static final String tag;
    private final ErrorReporter errorReporter;
    private final int myPid;
    private final Context context;
    private final Settings settings;
    /**
     * Pids of registered clients, kept in step with clientMessengers; pruneDeadProcesses removes
     * entries from both together.
     */
    private Set<Integer> clientPids = new HashSet<>();
    private Map<Integer, Messenger> clientMessengers = new HashMap<>();
    /**
     * Latest bundle broadcast for each combined key, replayed to clients that register later so
     * they catch up.
     */
    private Map<String, Bundle> pendingBundles = new HashMap<>();
    private Messenger serverMessenger = null;
    private HandlerThreadHolder handlerThread;
    private boolean paused = false;
    /**
     * For each key, the pids that have reported a value update since the last broadcastUpdate for
     * that key.
     */
    private Map<String, Set<Integer>> keyToPids = new HashMap<>();
    /**
     * Pid of the current foreground owner, or 0 when nobody holds it.
     */
    private int foregroundOwner = 0;
    static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Decodes the string table; each character is XORed with a five-value rolling key.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 37;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 84;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        tag = ProcessMessengerHub.class.getSimpleName();
    }

    public ProcessMessengerHub(Settings settings, Context context, ErrorReporter errorReporter) {
        this.settings = settings;
        this.context = context;
        this.errorReporter = errorReporter;
        this.myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // Created on first request and reused afterward, so all clients reach the same handler on
        // the shared thread's looper.
        if (this.serverMessenger == null) {
            this.handlerThread = HandlerThreadHolder.getInstance();
            this.serverMessenger = new Messenger(new HubMessageHandler(this, this.handlerThread.getLooper()));
        }

        return this.serverMessenger;
    }

    /**
     * Creates and stores an empty set the first time a key is seen, so callers can add to the
     * returned set directly.
     */
    private Set<Integer> getPidsForKey(String key) {
        if (!this.keyToPids.containsKey(key)) {
            this.keyToPids.put(key, new HashSet<Integer>());
        }

        return this.keyToPids.get(key);
    }

    // Sends a message, retrying up to three times on the retryable failure type.
    private void sendSafely(Messenger messenger, Message message) {
        int mode = Settings.mode;
        boolean retry = true;
        int attempts = 0;

        while (retry && attempts < 3) {
            retry = false;
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                boolean logFailure = true;
                // A retry happens only from API level ICE_CREAM_SANDWICH_MR1 upward, and only for
                // exceptions of the class held in CompatClasses.retryableException, after a 30 ms
                // sleep. Any other RemoteException is logged and ends the loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && CompatClasses.retryableException.isAssignableFrom(e.getClass())) {
                    retry = true;
                    logFailure = false;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException interrupted) {
                        logFailure = mode != 0;
                    }
                }
                if (logFailure) {
                    Logger.errorAlways(tag, strings[7], e);
                }
            }

            ++attempts;
            if (mode != 0) {
                break;
            }
        }

    }

    /**
     * Records the client by pid, replacing any earlier Messenger for the same pid, and replies
     * with code 4. If the hub is paused, it sends code 5 and returns, so a paused client is not
     * sent the stored bundles. Otherwise each stored bundle goes out as a code 2 message.
     */
    public void handleRegister(Message message) {
        int mode = Settings.mode;
        int pid = message.getData().getInt(strings[0]);
        this.clientPids.add(pid);
        this.clientMessengers.put(pid, message.replyTo);
        Message registered = Message.obtain();
        registered.what = 4;
        this.sendSafely(message.replyTo, registered);
        if (this.paused) {
            Message pause = Message.obtain();
            pause.what = 5;
            this.sendSafely(message.replyTo, pause);
            if (mode == 0) {
                return;
            }
        }

        for (Map.Entry<String, Bundle> entry : this.pendingBundles.entrySet()) {
            Message update = Message.obtain();
            update.what = 2;
            update.setData(entry.getValue());
            this.sendSafely(message.replyTo, update);
            if (mode != 0) {
                break;
            }
        }

    }

    @Override
    public void handleValueUpdate(Message message) {
        Bundle data = message.getData();
        String key = data.getString(strings[10]);
        String name = data.getString(strings[11]);
        long expected = data.getLong(strings[8]);
        Object[] args = (Object[]) data.getSerializable(strings[9]);
        MethodProxy sink = this.settings.getSink(key);
        int pid = data.getInt(strings[12]);
        this.getPidsForKey(key).add(pid);
        if (pid != this.myPid) {
            long actual = sink.applyRemoteCall(name, args);
            if (this.getPidsForKey(key).size() == 1 && expected != actual) {
                this.getPidsForKey(key).add(this.myPid);
                Logger.warning(tag,
                        String.format(strings[13], name, key, Arrays.toString(args), Long.valueOf(expected),
                        Long.valueOf(actual)));
                this.errorReporter.report(ErrorCode.VALUE_MISMATCH, new MismatchDetails(this, key, name, args, expected, actual));
            }
        }

        sink.getTracker().complete();
    }

    @Override
    public void broadcastToClients(Message message) {
        int mode = Settings.mode;
        Message update = Message.obtain(message);
        update.what = 2;
        this.pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
            this.sendSafely(entry.getValue(), update);
            if (mode != 0) {
                break;
            }
        }

        Bundle data = message.getData();
        String suffix = data.getString(strings[3]);
        String bundleKey = data.getString(strings[4]) + "" + suffix;
        this.pendingBundles.put(bundleKey, data);
    }

    /**
     * Grants ownership when nobody holds it or when the requester already holds it, replying with
     * code 3 and arg1 set to 1 for granted or 0 for refused. For example, with owner 0, pid 100 is
     * granted and becomes owner, and pid 200 is refused until 100 releases.
     */
    final void handleForegroundRequest(Message message) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        if (this.foregroundOwner == message.arg1 || this.foregroundOwner == 0) {
            this.foregroundOwner = message.arg1;
            reply.arg1 = 1;
        }

        this.sendSafely(message.replyTo, reply);
    }

    /**
     * Only the current owner can release ownership; a release from any other pid is ignored.
     */
    final void handleForegroundRelease(Message message) {
        if (this.foregroundOwner == message.arg1) {
            this.foregroundOwner = 0;
        }

    }

    /**
     * Only the first call has an effect: it marks the hub paused and sends code 5 to every
     * registered client. Clients that register afterward get the same notice from handleRegister.
     */
    final void broadcastPause() {
        int mode = Settings.mode;
        if (!this.paused) {
            this.paused = true;
            Message pause = Message.obtain();
            pause.what = 5;
            for (Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
                this.sendSafely(entry.getValue(), pause);
                if (mode != 0) {
                    break;
                }
            }
        }

    }

    /**
     * Keeps only the clients whose pids appear among the running processes reported by
     * ActivityManager. If that list is null, a warning is logged and the registry is left as it
     * is.
     */
    private void pruneDeadProcesses() {
        int mode = Settings.mode;
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = ((ActivityManager) this.context.getSystemService(strings[6])).getRunningAppProcesses();
        if (runningProcesses == null) {
            Logger.warning(tag, strings[5]);
            return;
        }

        Set<Integer> runningPids = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            runningPids.add(info.pid);
            if (mode != 0) {
                break;
            }
        }

        Iterator<Integer> iterator = this.clientPids.iterator();
        while (iterator.hasNext()) {
            Integer pid = iterator.next();
            if (!runningPids.contains(pid)) {
                iterator.remove();
                this.clientMessengers.remove(pid);
            }
            if (mode != 0) {
                break;
            }
        }
    }

    /**
     * True only when the pid is the single reporter recorded for the key.
     */
    private boolean isOwnedBy(int pid, String key) {
        return this.getPidsForKey(key).size() == 1 && this.getPidsForKey(key).contains(pid);
    }

    @Override
    public void broadcastUpdate(String key, long value) {
        int mode = Settings.mode;
        this.pruneDeadProcesses();
        Bundle bundle = new Bundle();
        bundle.putString(strings[1], key);
        bundle.putLong(strings[2], value);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        for (Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
            // Skip this process and a process that alone reported the key.
            if (entry.getKey().equals(this.myPid) && mode == 0 || this.isOwnedBy(entry.getKey(), key) && mode == 0) {
                continue;
            }
            this.sendSafely(entry.getValue(), message);
            if (mode != 0) {
                break;
            }
        }
        this.getPidsForKey(key).clear();
    }
}
