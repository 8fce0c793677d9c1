/*
 * Tests the Dispatcher's scheduling rules. A nested synchronous call runs in place, and deferred
 * tasks wait for the outermost call or the main looper. Queued tasks run in order on the
 * dispatcher thread even after one of them throws. A waiting caller runs the main-thread work it
 * is asked for, a timeout ends a wait, and a second thread blocks while another thread owns the
 * dispatcher. Each task appends a line to the shared order list, often tagged with where(), and
 * each test asserts the final order. Main-looper work runs only when idleUntil idles the looper.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Dispatcher's ordering and blocking rules. The test thread is Robolectric's main thread; its looper is paused,
 * so work posted to it runs only when the test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherRulesTest {
    /**
     * Synchronized because tasks append from the main, dispatcher and other threads at once.
     */
    private final List<String> order = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The text is fixed when note is called, not when the task runs, so any where() inside it
     * records the thread that built the task.
     */
    private PollTask note(final String text) {
        return new PollTask() {
            @Override
            public void run() {
                order.add(text);
            }
        };
    }

    /**
     * main is checked first; otherwise the thread's id is compared with the dispatcher's current
     * thread id, and any other thread is other.
     */
    private static String where() {
        if (AppUtils.isOnMainThread()) {
            return "main";
        }
        return Thread.currentThread().getId() == Dispatcher.currentCoreThreadId() ? "dispatcher" : "other";
    }

    /** Idles the main looper until the list holds the given number of entries, for at most five seconds. */
    private void idleUntil(final int size) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5000;
        while (order.size() < size && System.currentTimeMillis() < end) {
            // Runs posted main-looper work; the sleep gives the dispatcher thread time to make
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void aNestedCallRunsInPlaceAndDeferredTasksWaitForTheOutermostCall() {
        Dispatcher.runSynchronously(new PollTask() {
            @Override
            public void run() {
                order.add("outer on " + where());
                // where() is evaluated here, in the outer task on main; the assertion shows the
                // task itself ran only after outer ends.
                Dispatcher.postDeferred(note("deferred on " + where()));
                // Runs at once, before outer ends is added.
                Dispatcher.runSynchronously(note("nested"));
                order.add("outer ends");
            }
        });
        assertEquals(Arrays.asList("outer on main", "nested", "outer ends", "deferred on main"), order);
    }

    @Test
    public void queuedTasksRunInOrderOnTheDispatcherThreadTheirDeferredTasksOnTheMainLooperAndASyncCallWaits()
            throws Exception {
        // The dispatcher thread is not the test thread, so posted tasks run elsewhere.
        assertNotEquals(Thread.currentThread().getId(), Dispatcher.currentCoreThreadId());
        Dispatcher.postAsync(new PollTask() {
            @Override
            public void run() {
                order.add("first on " + where());
                Dispatcher.postDeferred(new PollTask() {
                    @Override
                    public void run() {
                        order.add("deferred on " + where());
                    }
                });
                // The second task still runs after this throws, as the expected order shows.
                throw new IllegalStateException("a failing task does not stop the queue");
            }
        });
        Dispatcher.postAsync(new PollTask() {
            @Override
            public void run() {
                order.add("second on " + where());
            }
        });
        // the deferred task waits for the main looper, and the second queued task waits for it
        idleUntil(3);
        // Added last, after the three queued entries.
        Dispatcher.runSynchronously(note("sync after the queue"));
        assertEquals(Arrays.asList("first on dispatcher", "deferred on main", "second on dispatcher",
                "sync after the queue"), order);
    }

    @Test
    public void aCallerWaitingForAQueuedTaskRunsTheMainThreadWorkItAsksFor() {
        // The main thread blocks for up to 1000 ms while the queued task asks for main-thread
        // work; the waiting call runs that work itself.
        Dispatcher.postWithTimeout(new PollTask() {
            @Override
            public void run() {
                order.add("queued on " + where());
                Dispatcher.runOnMainThread(new PollTask() {
                    @Override
                    public void run() {
                        order.add("asked on " + where());
                    }
                });
                order.add("queued ends");
            }
        }, 1000);
        // no looper idling: the waiting main thread ran the work itself
        assertEquals(Arrays.asList("queued on dispatcher", "asked on main", "queued ends"), order);
    }

    @Test
    public void aCallerStopsWaitingForABusyQueueAtItsTimeout() throws Exception {
        // Keeps the first queued task busy for up to 5 s, so the next one waits behind it.
        final CountDownLatch release = new CountDownLatch(1);
        Dispatcher.postAsync(new PollTask() {
            @Override
            public void run() {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        final long start = System.currentTimeMillis();
        // Returns after its 100 ms timeout with the task still queued; the 2000 ms bound and the
        // empty list confirm it neither ran nor waited long.
        Dispatcher.postWithTimeout(note("queued after the slow task"), 100);
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertTrue(order.isEmpty());
        release.countDown();
        // Once released, the queued task still runs.
        idleUntil(1);
        assertEquals(Arrays.asList("queued after the slow task"), order);
    }

    @Test
    public void anotherThreadWaitsWhileTheOwnerRunsAndGoesOnWhenTheOwnerFails() throws Exception {
        // This thread calls runSynchronously while main owns the dispatcher, so it has to wait.
        final Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                Dispatcher.runSynchronously(note("other thread"));
            }
        });
        try {
            Dispatcher.runSynchronously(new PollTask() {
                @Override
                public void run() {
                    other.start();
                    final long end = System.currentTimeMillis() + 5000;
                    // Spins until the other thread is WAITING, has died or 5 s pass, so owner ends
                    // is added while it still waits.
                    while (other.getState() != Thread.State.WAITING && other.isAlive()
                            && System.currentTimeMillis() < end) {
                        Thread.yield();
                    }
                    order.add("owner ends");
                    // The failure reaches the outer caller, and it releases the dispatcher so the
                    // other thread runs next.
                    throw new IllegalStateException("owner fails");
                }
            });
            fail();
        } catch (final IllegalStateException expected) {
            assertEquals("owner fails", expected.getMessage());
        }
        // Waits up to 5 s for the other thread to finish before checking the order.
        other.join(5000);
        assertEquals(Arrays.asList("owner ends", "other thread"), order);
    }
}
