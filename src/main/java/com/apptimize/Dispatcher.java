package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class Dispatcher {

    private final static String tag = Dispatcher.class.getSimpleName();
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode("")
    };

    public static ThreadMode mode = ThreadMode.LOCAL;

    public static void setMode(boolean local) {
        mode = (local) ? ThreadMode.LOCAL : ThreadMode.REMOTE;
    }

    // Must be synchronized whenever accessing syncTasks or calling
    // lock.wait or lock.notifyAll()
    private static final Object lock = new Object();

    // instance fields
    private Long ownerThreadId = null; // must be synchronized
    private int ownerDepth = 0; // must be synchronized
    private HandlerThread handlerThread;
    private Looper looper;
    private long threadId; // id of the Thread backing the "looper" handler
    Long coreThreadId = null;
    boolean running = false;
    private final Queue<SyncTask> syncTasks = new ConcurrentLinkedQueue<SyncTask>();
    private final Queue<PollTask> deferredTasks = new ConcurrentLinkedQueue<PollTask>();
    private final Queue<QueuedEvent> queuedEvents = new ConcurrentLinkedQueue<QueuedEvent>();

    // singleton instance
    private static Dispatcher instance = null;
    private PollTask drainTask = new DrainTask(this);

    /** Dispatch a runnable on a safe thread accoring to the threading mode. */
    public static void dispatch(PollTask task) {
        if (mode != ThreadMode.MAIN_THREAD) {
            runSynchronously(task);
            if (Apptimize.flowFlag == 0) {
                return;
            }
        }
        runOnMainThread(task);
    }

    public static long currentCoreThreadId() {
        return getInstance().getCoreThreadId();
    }

    public static void postAsync(PollTask task) {
        getInstance().enqueueAndWait(task, 0);
    }
    
    public static void postWithTimeout(PollTask task, int timeout) {
        getInstance().enqueueAndWait(task, timeout);
    }

    /**
     * Run a block of code within the dispatch queue, block until completion.
     */
    public static void runSynchronously(PollTask task) {
        getInstance().executeEvent(task);
    }

    /**
     * Run a block of code on the main thread, blocking until completion.
     */
    public static void runOnMainThread(PollTask task) {
        getInstance().runOnLooper(task);
    }

    /**
     * Add a block of code to be run on the looper thread after all current
     * synchronous and queued tasks have been run.
     */
    public static void postDeferred(PollTask task) {
        getInstance().addDeferred(task);
    }

    private static Dispatcher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new Dispatcher();
                instance.startLooperThread();
            }
        }
        return instance;
    }

    private Dispatcher() {
        // Always use main thread as our looper
        looper = Looper.getMainLooper();

        // This should never be possible
        if (looper == null)
        {
            handlerThread = new HandlerThread(strings[3]);
            handlerThread.start();
            looper = handlerThread.getLooper();
        }

        threadId = looper.getThread().getId();
    }

    private long getCoreThreadId() {
        return coreThreadId;
    }

    private void startLooperThread() {
        CountDownLatch latch = new CountDownLatch(1);
        Thread coreThread = new Thread(new StartupTask(this, latch)); 
        coreThread.setName(tag); 
        coreThread.setPriority(Thread.MAX_PRIORITY - 1);
        coreThread.start();
        try {
            latch.await();
        } catch (InterruptedException e) { 
            Logger.error(tag, strings[1] + e);
        }
    }
    
    final void processQueue() {
        int flowFlag = Apptimize.flowFlag;
        while (running) {
            try {
                QueuedEvent event = null;

                synchronized (lock) {

                    if (!queuedEvents.isEmpty() &&
                        (ownerThreadId == null || ownerThreadId.longValue() == coreThreadId.longValue())) {
                        // claim ownership and get an item from the queue
                        ownerThreadId = coreThreadId;
                        ownerDepth = 1;
                        event = queuedEvents.poll();
                    } else if (queuedEvents.isEmpty() &&
                               (ownerThreadId != null) && (ownerThreadId.longValue() == coreThreadId.longValue())) {
                        // stop when queue is drained
                        ownerThreadId = null;
                        ownerDepth = 0;
                        lock.notifyAll();
                        // wake someone waiting for an item
                        if(flowFlag !=0) {
                            lock.wait();
                        }
                    } else {
                        // wait for work
                        lock.wait();
                    }

                }

                if (event != null) {
                    ThreadRunner.run(tag, event.task);

                    event.done = true;
                    drainDeferred();
                }
                continue;
            } catch (Exception e) {
                Logger.errorAlways(tag, strings[0], e);
                if (flowFlag == 0) {
                    continue;
                }
            }
            break;
        }
    }
    
    private void enqueueAndWait(PollTask task, int timeoutInMillis) {
        int flowFlag = Apptimize.flowFlag;
        QueuedEvent event = new QueuedEvent(this, task);

        synchronized (lock) {
            queuedEvents.add(event);
            lock.notifyAll();
        }        
        
        if (timeoutInMillis > 0) {
            long tid = Thread.currentThread().getId();
            if (threadId != tid) {
               return;
            }

            while (timeoutInMillis > 0 && !event.done) {
                final long start = System.currentTimeMillis();
                // Wait for the timeout or a wake up
                synchronized (lock) {
                    if (!event.done && syncTasks.isEmpty()) {
                        try {
                            lock.wait(timeoutInMillis);
                        } catch (InterruptedException e) {
                            /* XXX leave this ignore alone! */
                        }
                    }
                }

                // Run any sync tasks that were queued so the
                // waiting thread (such as the main thread) doesn't keep
                // anything else from running.
                drainSyncTasks();
                timeoutInMillis -= System.currentTimeMillis() - start;
                if(flowFlag !=0) {
                    break;
                }
            }
        }
    }

    private void executeEvent(PollTask task) {
        int flowFlag = Apptimize.flowFlag;
        long tid = Thread.currentThread().getId();

        while (task != null) {
            boolean locked = false;

            try {
                synchronized (lock) {
                    // fast path when we already own the lock
                    // or are the looper
                    locked = (tid == coreThreadId) ||
                        (ownerThreadId == null && 
                         queuedEvents.isEmpty()) ||
                        (ownerThreadId != null && ownerThreadId == tid);


                    if (locked) {
                        // record ownership of the dispatch queue
                        ownerThreadId = tid;
                        ownerDepth += 1;
                    }
                }

                if (threadId == tid) {
                    drainSyncTasks();
                }

                if (locked) {
                    try {
                        if(MethodTracer.current !=null) {
                            MethodTracer.current.traceEntry(task);
                        }
                        task.run();
                        task = null;
                    } finally {
                        if(MethodTracer.current !=null) {
                            MethodTracer.current.exit();
                        }
                    }
                } else {
                    synchronized (lock) {
                        if ((ownerThreadId != null) &&
                            (ownerThreadId != tid) &&
                            (threadId != tid || syncTasks.isEmpty())) {

                            try
                            {
                                lock.wait();
                            } catch (InterruptedException e) {
                                // Let's not fail due to interruption, let the code in the
                                // while loop try again to get the lock.
                            }
                        }
                    }
                }
            } finally {
                if (locked) {
                    boolean unlock = false;
                    try {
                        synchronized (lock) {
                            ownerDepth -= 1;
                            unlock = ownerDepth == 0;
                        }

                        if (unlock) {
                            drainDeferred();
                        }
                    } finally {
                        if (unlock) {
                            // Release ownership once the outermost call finishes.
                            synchronized (lock) {
                                ownerThreadId = null;
                                lock.notifyAll();
                            }
                        }
                    }
                }
            }
            if(flowFlag !=0) {
                break;
            }
        }
    }

    final int drainSyncTasks() {
        int count = 0;

        boolean hasTasks = false;
        do {
            SyncTask outer = null;

            synchronized (lock) {
                if (!syncTasks.isEmpty()) {
                    outer = syncTasks.poll();
                }
            }

            hasTasks = (outer != null);
            if (hasTasks) {
                count++;

                try {
                    ThreadRunner.run(tag, outer.task);
                } finally {
                    synchronized (outer) { 
                        outer.done = true;
                        outer.notify(); 
                    }
                }
            }
        } while (hasTasks);

        return count;
    }

    private void drainDeferred() {
        boolean hasTasks = false;
        do {
            PollTask inner = null;

            synchronized (lock) {
                inner = deferredTasks.poll();
            }

            hasTasks = (inner != null);

            if (inner != null) {
                runOnLooper(inner);
            }

        } while (hasTasks);
    }

    private void runOnLooper(PollTask task) {
        if (AppUtils.isOnMainThread()) {
            try {
                if(MethodTracer.current !=null) {
                    MethodTracer.current.traceCall(task);
                }
                task.run();
            } finally {
                if(MethodTracer.current !=null) {
                    MethodTracer.current.exit();
                }
            }
        } else {
            // use a delegating SyncTask to wrap the runnable
            SyncTask outer = new SyncTask(task);

            // add it to the queue
            synchronized (lock) {
                syncTasks.add(outer);
                lock.notifyAll();
            }

            // wake up the looper (or alternatively the looper will get to
            // it as soon as it resumes processing queued messages)
            new Handler(looper).post(drainTask);

            // wait until the task has unblocked us
            synchronized (outer) {
                try {
                    if (!outer.done) {
                        outer.wait();
                    }
                } catch (InterruptedException e) {
                    Logger.error(tag, strings[2], e);
                }
            }
        }
    }

    /**
     * Queues a task that is run on the looper once the current owner
     * releases the dispatch queue.
     */
    private void addDeferred(PollTask runnable) {
        synchronized (lock) {
            deferredTasks.add(runnable);
            lock.notifyAll();
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
