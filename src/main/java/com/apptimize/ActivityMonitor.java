/*
 * Keeps the resumed activity in a lifecycle helper and runs callbacks against it on that
 * activity's UI thread. A callback is run inline when the caller is already inside a dispatch on
 * the recorded UI thread. Otherwise it is queued on the helper, and runOnUiThread posts a runnable
 * that later drains the queue through processActivity. runSafely and processActivity save
 * uiThread, dispatching and currentActivity, then restore them in finally, so nested dispatches
 * leave the outer values intact. The assert and check methods read those fields to reject calls
 * made outside a dispatch or against a stale activity.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Tracks the current activity and runs queued callbacks against it on the UI thread.
 */
public class ActivityMonitor {
    
    /**
     * Holds the current activity and the pending callbacks; getActivity() may return null, which
     * postToUiThread checks before posting.
     */
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);
    
    public void onActivityResumed(Activity activity) {
        lifecycleHelper.onResumed(activity);
        
        // Posting on resume gives callbacks that were queued while no activity was available a
        // chance to run.
        postToUiThread();
    }
    
    public void onActivityPaused(Activity activity) {
        lifecycleHelper.onPaused(activity);
    }
    
    /**
     * Background queue fed by enqueue and postTask, separate from the UI-thread callback queue in
     * lifecycleHelper.
     */
    private final TaskQueue queue = new TaskQueue(BackgroundExecutor.executor);

    /**
     * Set only while runSafely or processActivity runs and restored afterwards; dispatchCallback
     * and assertMainThread compare it with the calling thread.
     */
    Thread uiThread = null;
    
    /**
     * True only inside runSafely or processActivity; dispatchCallback needs it true to run a
     * callback inline.
     */
    private boolean dispatching = false;
    
    private Activity currentActivity = null;
    
    static final String TAG = ActivityMonitor.class.getSimpleName();

    /**
     * Log and exception messages read by index below; each entry passes through decode while the
     * class initialises.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-masked and decoded on class load.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed with the value for its position, so decoding a result again gives
            // back the input; position 7 uses 7 % 5 = 2, which is 8.
            chars[i] = (char) (chars[i] ^ mask(i));
        }
        return new String(chars).intern();
    }

    /**
     * Cycles through five values by index % 5, for example index 6 gives case 1, which is 127.
     */
    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 35;
            case 1:
                return 127;
            case 2:
                return 8;
            case 3:
                return 72;
            default:
                return 24;
        }
    }

    public void postToView(View view, PollTask task) {
        // On the main thread the task runs inline under runSafely; with mode 0 it stops there,
        // otherwise the task is also posted to the view's queue.
        if (AppUtils.isOnMainThread()) {
            runSafely(task);
            if (ControlFlags.mode == 0) {
                return;
            }
        }
        
        view.post(wrapForUiThread(task));
    }

    private PollTask wrapForUiThread(PollTask task) {
        return new UiThreadTask(this, task);
    }

    /**
     * Synchronized on the monitor, and the previous values are restored in finally, so a nested
     * call or a throwing task leaves the outer state as it was.
     */
    public synchronized void runSafely(PollTask task) {
        Thread savedUiThread = uiThread;
        uiThread = Thread.currentThread();
        boolean savedDispatching = dispatching;
        dispatching = true;
        try {
            ThreadRunner.run(TAG, task);
        } finally {
            uiThread = savedUiThread;
            dispatching = savedDispatching;
        }
    }

    public void postTask(PollTask task) {
        enqueue(new PostDeferredTask(this, task));
    }
    
    public void dispatchTask(final PollTask task) {
        dispatchCallback(new DispatchTask(this, task));
    }
    
    public void dispatchCallback(final ActivityLifecycleCallback callback) {
        // Inline only when this thread is the one currently dispatching; a call from any other
        // thread or outside a dispatch falls through to queueing.
        if (dispatching && (uiThread == Thread.currentThread())) {
            try {
                // The tracer brackets the callback with traceEvent and exit; exit sits in finally
                // so it stays paired even when the callback throws.
                if (MethodTracer.current != null) {
                    MethodTracer.current.traceEvent(callback);
                }
                callback.onActivity(lifecycleHelper.getActivity());
            } finally {
                if (MethodTracer.current != null) {
                    MethodTracer.current.exit();
                }
            }
            if (ControlFlags.mode == 0) {
                return;
            }
        }
        
        lifecycleHelper.addCallback(callback);
        postToUiThread();
    }
    
    private void postToUiThread() {
        final Activity activity = lifecycleHelper.getActivity();
        
        // With no activity the post is dropped after a warning; queued callbacks wait for the next
        // resume to call this again.
        if (activity == null) {
            Logger.warning(TAG, STRINGS[4]);
            return;
        }
        
        // The runnable captures this activity, so processActivity can tell whether it is still
        // current when the runnable runs.
        activity.runOnUiThread(new ActivityRunnable(this, activity));
    }
    
    private synchronized void processActivity(Activity activity) {
        // Mode is read once, so a change during the loop doesn't alter how many callbacks this
        // pass drains.
        int mode = ControlFlags.mode;
        
        // A runnable posted for an activity that has since been replaced does nothing.
        if (lifecycleHelper.getActivity() != activity) {
            Logger.debug(TAG, STRINGS[5]);
            return;
        }
        
        Thread savedUiThread = uiThread;
        uiThread = Thread.currentThread();
        boolean savedDispatching = dispatching;
        dispatching = true;
        Activity savedActivity = currentActivity;
        currentActivity = activity;
        try {    
            ActivityLifecycleCallback callback = lifecycleHelper.nextCallback(activity);
            
            // With mode 0 it keeps taking callbacks until nextCallback returns null; each runs in
            // a CallbackTask through ThreadRunner. The return inside try still restores the saved
            // fields.
            do {
                if (callback == null) {
                    return;
                }
                ThreadRunner.run(
                        TAG,
                        new CallbackTask(this, callback, activity));
                callback = lifecycleHelper.nextCallback(activity);
            } while (mode == 0);
        } finally {
            uiThread = savedUiThread;
            dispatching = savedDispatching;
            currentActivity = savedActivity;
        }
    }
    
    public void enqueue(PollTask task) {
        queue.add(task);
    }

    public void assertMainThread() {
        // Does nothing unless BuildFlags.debug is set; in debug builds it logs and throws
        // IllegalStateException unless called on the dispatching thread.
        if (!BuildFlags.debug) {
            return;
        }
        if (uiThread == Thread.currentThread()) {
            return;
        }
        Logger.errorAlways(TAG, STRINGS[6]);
        throw new IllegalStateException(STRINGS[7]);
    }
    
    public void checkActivity(Activity activity) {
        if (lifecycleHelper.getActivity() != activity) {
            Logger.errorAlways(TAG, STRINGS[1]);
            throw new IllegalStateException(STRINGS[0]);
        }
    }
    
    /**
     * The thread check applies only in debug builds, but the dispatching check applies in every
     * build.
     */
    public void assertInitialized() {
        assertMainThread();
        
        if (!dispatching) {
            Logger.errorAlways(TAG, STRINGS[3]);
            throw new IllegalStateException(STRINGS[2]);
        }
    }

    /**
     * Gives code outside this class access to the private processActivity.
     */
    static void callProcessActivity(ActivityMonitor monitor, Activity activity) {
        monitor.processActivity(activity);
    }
}
