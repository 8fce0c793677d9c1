/*
 * Watchdog thread that checks whether two volatile counters change over each polling interval.
 * Each cycle snapshots version and revision, posts versionTask to the main looper and revisionTask
 * through Dispatcher.postAsync, and then sleeps for the interval. If either counter is unchanged
 * afterwards, it gathers thread stacks through ApptimizeService.resolve, reports
 * ErrorCode.THREAD_STALLED and stops. An interrupt, a connected debugger or the absence of a main
 * looper also end the thread.
 */
package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

class PollingThread extends Thread
{
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static
    {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++)
            {
                int key;
                switch (position % 5)
                {
                    case 0:
                        key = 117;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 68;
                        break;
                    case 3:
                        key = 111;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
    }

    /**
     * Null when there is no main looper, in which case run returns before logging anything.
     */
    private final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) :
            null;
    private final int interval;
    private final PollTask versionTask = new VersionTask(this);
    private final PollTask revisionTask = new RevisionTask(this);

    final ApptimizeService service;
    /**
     * Volatile because these fields are read in run while other threads may write them; run only
     * reads them.
     */
    volatile int version = 0;
    volatile int revision = 0;

    PollingThread(ApptimizeService service, int interval)
    {
        super();
        this.service = service;
        this.interval = interval;
    }

    @Override
    public void run()
    {
        if (mainHandler == null)
        {
            return;
        }

        Logger.debugConsole(ApptimizeService.logTag, strings[9]);

        while (!isInterrupted())
        {
            // Snapshots are taken before posting the tasks, so any change made after the post
            // shows up as a difference at the check below.
            int version = this.version;
            int revision = this.revision;

            Logger.debugConsole(ApptimizeService.logTag, strings[14]);
            mainHandler.post(versionTask);
            Dispatcher.postAsync(revisionTask);

            int remaining = this.interval;
            // While MethodTracer is active with a positive counter, the interval is slept in steps
            // of counter ms and sampled at each step; for example, interval 1000 and counter 300
            // give four sleeps (1000→700→400→100→-200), 1200 ms in total.
            int delay = MethodTracer.current != null && MethodTracer.counter > 0 ? MethodTracer.counter :
                    this.interval;

            while (remaining > 0 && !isInterrupted())
            {
                try
                {
                    Thread.sleep(delay);
                }
                catch (InterruptedException e)
                {
                    // keep the interrupt so the thread stops below
                    interrupt();
                    break;
                }

                // The tracer condition is checked again after each sleep, so sampling stops as
                // soon as it no longer holds.
                if (MethodTracer.current != null && MethodTracer.counter > 0)
                {
                    ValuePair pair = ApptimizeService.resolve(
                            new ThreadStateSampler(this));
                    MethodTracer.log(pair.first + "" + pair.second);
                }

                remaining -= delay;
            }

            // A connected debugger ends the loop before the comparison, so nothing is reported.
            if (isInterrupted() || Debug.isDebuggerConnected())
            {
                break;
            }

            Logger.debugConsole(ApptimizeService.logTag, strings[10] + this.version + strings[3] + version);
            Logger.debugConsole(ApptimizeService.logTag, strings[13] + this.revision + strings[12] + revision);

            // Either counter staying unchanged counts as a stall; for example, a changed version
            // with an unchanged revision is still reported.
            if (this.version == version || this.revision == revision)
            {
                ValuePair pair = ApptimizeService.resolve(
                        new ThreadStacksCallable(this));

                // An unchanged revision selects strings[11]; otherwise only the version is
                // unchanged, and the choice depends on whether the stack text contains strings[7].
                String source = this.revision == revision ? strings[11] : pair.first.contains(
                        strings[7]) ? strings[0] : strings[8];
                String message = pair.first + "" + pair.second;

                ApptimizeService.errorReporter.get().report(ErrorCode.THREAD_STALLED,
                        new StallDetails(this, source, message));

                Logger.debugConsole(ApptimizeService.logTag, strings[1] + source);
                Logger.debugConsole(ApptimizeService.logTag, strings[5] + message);
                Logger.debugConsole(ApptimizeService.logTag, strings[6] + pair.first);
                Logger.debugConsole(ApptimizeService.logTag, strings[2] + pair.second);

                // Only the first stall is reported, and the thread then ends.
                break;
            }
        }

        Logger.debugConsole(ApptimizeService.logTag, strings[4]);
    }
}
