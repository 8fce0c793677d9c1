/*
 * Keeps a per-thread trace of method calls, task entries, callbacks and lifecycle events, and
 * writes it to a file in the app's files directory, but only while BuildFlags.enabled is set. Each
 * trace call pushes an entry onto the calling thread's stack through enter and push, and exit pops
 * that entry and writes one line with its depth, its start time and its duration. Thread states,
 * method names and exclusion decisions are cached in maps, and each map is locked on itself. Every
 * write locks the writer and posts at most one delayed flush to the main looper. Any exception
 * during tracing sets the shared failed flag, and from then on every tracing call returns at once.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodTracer {

    private static MethodTracer instance;
    private ThreadStateMap threadStates;
    private Map<Method, String> methodNames;
    private Map<Method, Long> methodCache;

    /**
     * Returns the single instance, creating it on the first call with that call's context;
     * contexts passed on later calls are ignored.
     */
    public static MethodTracer getInstance(Context context) {
        if (instance == null) {
            instance = new MethodTracer(context);
        }
        return instance;
    }

    /**
     * Target of the static log method, which does nothing while this is null.
     */
    public static MethodTracer current = null;
    public static int counter = 0;

    private MethodTracer(Context context)
    {
        // When tracing is off these maps stay null, along with the writer. Every path that reaches
        // them either checks BuildFlags.enabled first or needs a non-null writer, and the writer
        // is only set when tracing is enabled.
        threadStates = BuildFlags.enabled ? new ThreadStateMap(this) : null;
        methodNames = BuildFlags.enabled ? new HashMap<Method, String>() : null;
        methodCache = BuildFlags.enabled ? new HashMap<Method, Long>() : null;
        writer = null;
        flushScheduled = false;
        handler = new Handler(Looper.getMainLooper());
        // Baseline for every written timestamp: lines carry microseconds elapsed since this tracer
        // was constructed.
        startNanos = System.nanoTime();
        if (BuildFlags.enabled)
        {
            try {
                Logger.infoConsole(TAG, "" + context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), "");
                // The file is deleted before it is opened in append mode, so each new tracer
                // starts from an empty trace instead of adding to an earlier one.
                file.delete();
                writer = new OutputStreamWriter(new FileOutputStream(file, true), "");
                System.out.println("" + writer + "" + file);
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
        }
    }

    /**
     * Skips a null method and any method that shouldTrace excludes. The pushed label is the cached
     * Method.toString text.
     */
    public void traceMethod(Method method, int type) {
        try {
            if (!BuildFlags.enabled) return;
            if (failed || method == null) return;
            if (!shouldTrace(method)) return;
            enter(TraceEntryType.CALL, methodName(method));
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Although named for exits, this pushes a RETURN entry just as the other trace calls push
     * theirs. The entry is only written when a later exit pops it.
     */
    public void traceExit(Object object) {
        try {
            if (!BuildFlags.enabled) return;
            if (failed) return;
            enter(TraceEntryType.RETURN, describe(object));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void traceEntry(Object object) {
        try {
            if (!BuildFlags.enabled) return;
            if (failed) return;
            enter(TraceEntryType.ENTER, describe(object));
        } catch (Exception e) {
            logError(e);
        }
    }

    public void traceCall(Object object) {
        try {
            if (!BuildFlags.enabled) return;
            if (failed) return;
            enter(TraceEntryType.CALLBACK, describe(object));
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * The event is labelled with the callback's getName, through describe.
     */
    public void traceEvent(ActivityLifecycleCallback callback) {
        try {
            if (!BuildFlags.enabled) return;
            if (failed) return;
            enter(TraceEntryType.EVENT, describe(callback));
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Writes a free-form line at once, tagged with the current thread and its depth; it pushes no
     * stack entry.
     */
    public static void log(String message) {
        if (current != null) current.writeLine(message);
    }

    private void writeLine(String message)
    {
        if (writer != null) {
            ThreadState state = getThreadState();
            synchronized (writer) {
                try {
                    // The time is (now - startNanos) / 1000. For example, 2,500,000 ns after
                    // construction gives 2500.
                    writer.write(state.threadName + "" + state.threadId + "" + state.depth + " " + (System.nanoTime() - startNanos) / 1000 + "" + message + "\n");
                    scheduleFlush();
                } catch (Exception e) {
                    Logger.errorAlways(TAG, "", e);
                }
            }
        }
    }

    /**
     * Once a thread is inside an ignored region (ignoredDepth > 0), further entries only deepen
     * that count and are never pushed; matching exits unwind the count before any real entry is
     * popped.
     */
    private void enter(TraceEntryType type, String tag)
    {
        ThreadState state = getThreadState();
        if (state.ignoredDepth > 0) {
            state.ignoredDepth++;
        } else {
            push(state, type, tag, System.nanoTime());
        }
    }

    /**
     * The order of the checks matters. Ignored levels unwind first. An exit with nothing left on
     * the stack is dropped, so depth never goes negative. Levels at or past maxDepth were already
     * written by push, so only the depth counter is decremented. For example, with maxDepth 4 a
     * fifth nested entry sits at depth 4: its exit takes depth from 5 to 4, i is 4, and the method
     * returns without writing anything.
     */
    public void exit() {
        try {
            if (!BuildFlags.enabled) return;
            if (failed) return;
            ThreadState state = getThreadState();
            if (state.ignoredDepth > 0) {
                state.ignoredDepth--;
                return;
            }
            if (state.depth <= 0) return;
            int i = --state.depth;
            if (i >= maxDepth) return;
            long start = state.stack[i].startTime;
            // The duration is measured from the start time stored at push; both values are in
            // nanoseconds here and are divided to microseconds in writeEntry.
            long duration = System.nanoTime() - state.stack[i].startTime;
            writeEntry(state.threadName, state.threadId, state.stack[i].type, state.stack[i].data, i, start, duration);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Stack slots are created on first use and reused by later pushes at the same depth. Depth
     * grows in both branches, so every push still pairs with exactly one exit. Entries beyond
     * maxDepth are written immediately with a duration of -1, since no slot keeps their start
     * time.
     */
    private void push(ThreadState state, TraceEntryType type, String data, long time) {
        if (state.depth < maxDepth) {
            if (state.stack[state.depth] == null) {
                state.stack[state.depth] = new StackEntry(this, null);
            }
            state.stack[state.depth].type = type;
            state.stack[state.depth].data = data;
            state.stack[state.depth].startTime = time;
        } else {
            writeEntry(state.threadName, state.threadId, type, data, state.depth, System.nanoTime(), -1);
        }
        state.depth++;
    }

    /**
     * State is keyed by thread id and created the first time a thread traces, capturing the
     * thread's name at that moment.
     */
    private ThreadState getThreadState() {
        Long threadId = Thread.currentThread().getId();
        ThreadState state;
        synchronized (threadStates) {
            state = threadStates.get(threadId);
            if (state == null) {
                state = new ThreadState(this, threadId, Thread.currentThread().getName() );
                threadStates.put(threadId, state );
            }
        }
        return state;
    }

    /**
     * Memoizes Method.toString per Method, so the text is built only once for each method.
     */
    private String methodName(Method method) {
        String result = null;
        synchronized(methodNames) {
            result = methodNames.get(method);
            if (result == null) {
                result = method.toString();
                methodNames.put(method, result);
            }
        }
        return result;
    }

    /**
     * Tasks, value suppliers and lifecycle callbacks are described by their getName. Any other
     * object is described through a reflective method lookup on its class. Any exception,
     * including one from a null target, is swallowed and the initial value is returned.
     */
    private String describe(Object target) {
        String result = "";
        try {
            if (target instanceof ApptimizeTask) {
                result = ((ApptimizeTask) target).getName();
            } else if (target instanceof ValueSupplier) {
                result = ((ValueSupplier) target).getName();
            } else if (target instanceof ActivityLifecycleCallback) {
                result = ((ActivityLifecycleCallback) target).getName();
            } else {
                result = target.getClass().getMethod("").toString();
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static String excludedMethodA = RuntimeChecks.tag;
    private static String excludedMethodB = "";
    private static String excludedMethodC = "";
    private static String excludedMethodD = "";

    /**
     * The decision is cached per Method as 1 (trace) or 0 (skip). A method whose simple name
     * matches any of the four excluded names through MapUtil.isEqual is never traced. The names
     * are compared only once per Method.
     */
    private boolean shouldTrace(Method method) {
        Long result = null;
        synchronized(methodCache) {
            result = methodCache.get(method);
            if (result == null) {
                String methodName = method.getName();
                result = 1L;
                if (MapUtil.isEqual(excludedMethodA, methodName) ||
                    MapUtil.isEqual(excludedMethodB, methodName) ||
                    MapUtil.isEqual(excludedMethodC, methodName) ||
                    MapUtil.isEqual(excludedMethodD, methodName)) {
                    result = 0L;
                }
                methodCache.put(method, result);
            }
        }
        return (result == 1);
    }

    /**
     * Only the first maxDepth nesting levels of a thread are timed. Deeper entries are written as
     * soon as they are pushed.
     */
    static int maxDepth = 4;
    static int maxEntries = 50;
    private static String callLabel = "";
    private static String returnLabel = "";
    private static String enterLabel = "";
    private static String callbackLabel = "";
    private static String eventLabel = "";

    /**
     * Null when tracing is off, which makes callerTag return immediately.
     */
    private final static ConcurrentHashMap<Class<?>, String> classNameCache = BuildFlags.enabled ? new ConcurrentHashMap<Class<?>, String>() : null;
    OutputStreamWriter writer;
    boolean flushScheduled;
    /**
     * Static, so a failure in any instance stops all tracing. Nothing in this class ever resets
     * it.
     */
    private static boolean failed = false;

    private void writeEntry(String threadName, long tid, TraceEntryType operation, String data, int depth, long start, long duration)
    {
        if (writer != null) {
            String label;
            synchronized (writer) {
                try {
                    label = (operation == TraceEntryType.CALL) ? MethodTracer.callLabel :
                        (operation == TraceEntryType.RETURN) ? MethodTracer.returnLabel :
                        (operation == TraceEntryType.ENTER) ? MethodTracer.enterLabel :
                        (operation == TraceEntryType.CALLBACK) ? MethodTracer.callbackLabel :
                        (operation == TraceEntryType.EVENT) ? MethodTracer.eventLabel :
                        "";
                    // A push past maxDepth passes a duration of -1, and integer division turns
                    // that into 0 (-1 / 1000 == 0) in the written line.
                    writer.write(threadName + "" + tid + "" + depth + " " + (start - MethodTracer.this.startNanos) / 1000 + "" + (duration / 1000) + "" + label + " " + data + "\n");
                    scheduleFlush();
                } catch (Exception e) {
                    Logger.errorAlways(TAG, "", e);
                }
            }
        }
    }

    /**
     * At most one flush is posted while flushScheduled is true. Both callers hold the writer lock
     * here, so the flag is checked and set under that lock. Writes made while a flush is pending
     * stay buffered until it runs, 5000 ms after being posted.
     */
    private void scheduleFlush()
    {
        if (!flushScheduled) {
            handler.postDelayed(new FlushWriterTask(this), 5000);
            flushScheduled = true;
        }
    }

    static final String TAG = MethodTracer.class.getSimpleName();

    private Handler handler;

    private long startNanos;

    private void logError(Exception e) {
        // Set before the error is reported, so tracing stops even if the reporting below throws.
        failed = true;
        try {
            if (writer != null) {
                synchronized (writer) {
                    try {
                        writer.write("" + e.getMessage() + " " + Logger.stackTraceOf(e) + "\n");
                        // Flushed immediately rather than on the delayed schedule, so the failure
                        // reaches the file even if no flush ever runs.
                        writer.flush();
                    } catch (Exception writeError) {
                        Logger.errorAlways(TAG, "", writeError);
                    }
                }
            }
            Logger.errorAlways(TAG, "", e);
        } catch (Exception ignored) { // swallow exceptions in error handler
        }
    }

    // Builds a caller description from the current stack trace, cached per class.
    public static String callerTag(Object object) {
        // Scans the stack for the first frame whose file name matches. The frame two entries
        // further down gives the caller's file and line. The nearest deeper frame from that same
        // file whose class is not anonymous then adds its simple class name and method name. The
        // result is cached by the object's runtime class, so later calls for that class return the
        // first result wherever they come from. If an exception occurs, the result is left empty
        // and not cached, so the next call tries again.
        if (classNameCache == null) return "";

        String result = classNameCache.get(object.getClass());
        if (result == null) {
            try {
                result = "";
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                for (int i = 0; i < stackTraceElements.length; i++) {
                    if (stackTraceElements[i].getFileName().equals("")) {
                        // Stops if the frame two below the match would be past the end of the
                        // array.
                        if (i+2 >= stackTraceElements.length) break;
                        result = stackTraceElements[2+i].getFileName() + "" + stackTraceElements[2+i].getLineNumber();
                        String callerFileName = stackTraceElements[2+i].getFileName();
                        for (int j = 3+i; j < stackTraceElements.length; j++) {
                            if (MapUtil.isEqual(callerFileName, stackTraceElements[j].getFileName())) {
                                String className = stackTraceElements[j].getClassName();
                                if (className != null && !isAnonymousClass(className)) {
                                    int lastPeriod = className.lastIndexOf("");
                                    className = (lastPeriod == -1) ? className : className.substring(lastPeriod+1);
                                    String methodName = stackTraceElements[j].getMethodName();
                                    result = className + "" + methodName + "" + result;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
                classNameCache.put(object.getClass(), result);
            } catch (Exception e) {
                result = "";
            }
        }
        return result;
    }


    /**
     * Returns true when some occurrence of the separator is followed by a digit. Returns false
     * when the separator is missing or is the last character of the name. Each pass resumes the
     * search just after the previous occurrence.
     */
    private static boolean isAnonymousClass(String className) {
        int index = 0;
        while (index < className.length()) {
            int dollarIndex = className.indexOf("", index);
            if (dollarIndex < 0 || dollarIndex == className.length() - 1) return false;
            if (className.charAt(dollarIndex + 1) >= '0' &&
                className.charAt(dollarIndex + 1) <= '9') return true;
            index = dollarIndex + 1;
        }
        return false;
    }
}
