/*
 * Checks ExperimentStore's enrolled-id set across three setups in a row. The first store takes
 * adds, a duplicate add and removes, including an id never added. The second and third stores
 * restore what the saved session holds. A shut-down store keeps its set unchanged. Each setupStore
 * call builds a new core, so each store is a fresh one.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ExperimentStore's enrollment bookkeeping, on the store that setup builds (reached through Apptimize.core). */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    private static ExperimentStore setupStore() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "store-rules-key");
        Apptimize.getConfig(); // a synchronous call waits for the init work that setup queued
        return Apptimize.core.getExperimentStore();
    }

    @Test
    public void enrolledIdsFollowAddRemoveAndClearAreSavedForTheNextSetupAndFreezeAtShutdown() {
        final ExperimentStore store = setupStore();
        store.clearEnrolledIds();
        store.addEnrolledId(11L);
        store.addEnrolledId(12L);
        // Adding 11 again changes nothing in a set, and removing 99, never added, is also a no-op,
        // so 11 and 13 remain.
        store.addEnrolledId(11L);
        store.addEnrolledId(13L);
        store.removeEnrolledId(12L);
        store.removeEnrolledId(99L);
        assertEquals(new HashSet<Long>(Arrays.asList(11L, 13L)), store.getTargetingIds());

        // each change is saved in the session, and the store of the next setup restores it
        final ExperimentStore restored = setupStore();
        assertNotSame(store, restored);
        assertEquals(new HashSet<Long>(Arrays.asList(11L, 13L)), restored.getTargetingIds());
        restored.clearEnrolledIds();
        assertEquals(Collections.<Long>emptySet(), restored.getTargetingIds());

        final ExperimentStore third = setupStore();
        // The clear was saved too, so the third store restores an empty set.
        assertEquals(Collections.<Long>emptySet(), third.getTargetingIds());

        // a store that is shut down ignores every change
        third.addEnrolledId(5L);
        third.shutdown();
        third.addEnrolledId(6L);
        third.removeEnrolledId(5L);
        third.clearEnrolledIds();
        // Only 5, added before shutdown, remains: the later add, remove and clear were all
        // ignored.
        assertEquals(Collections.singleton(5L), third.getTargetingIds());
    }
}
