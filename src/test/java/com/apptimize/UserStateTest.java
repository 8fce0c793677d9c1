/*
 * Covers the facade's user state after setup: listeners, customer user id, attributes and forced
 * variants. Each test first calls setUp, which waits for the work setup queued, and some then hand
 * ExperimentStore.updateMetaData a TestList built here. Listener calls are posted to the main
 * looper, so the test idles it with shadowOf before reading what was recorded. onMain tags each
 * call with the thread it ran on, and greeting builds tests that set the same variable, so the
 * value read shows which test ran.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Listeners, user id, attributes and forced variants, each from the facade after setup. */
@RunWith(RobolectricTestRunner.class)
public class UserStateTest {
    private static Application setUp() {
        final Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "user-key");
        assertEquals("user-key", Apptimize.getAppKey()); // a public call waits for the work setup queued
        return app;
    }

    /**
     * The four listeners, set after setup, are posted to the main thread when the store processes a test list
     * and when a variable of a running test is read; a new user id unenrolls and re-enrolls. Nothing in the SDK
     * hands the store a test list (the config request ends at its blank HTTP method), so the test hands one to
     * the store's own metadata entry, ExperimentStore.updateMetaData, as the fetch would.
     */
    @Test
    public void listenersAreCalledOnTheMainThreadWhenTheStoreProcessesAndATestRuns() {
        setUp();
        final List<String> calls = new ArrayList<String>();
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(final String name, final String variant, final boolean first) {
                calls.add(onMain() + "run " + name + " " + variant + " " + first);
            }
        });
        Apptimize.setOnTestRunListener(new Apptimize.OnTestRunListener() {
            @Override
            public void onTestRun(final ApptimizeTestInfo info, final boolean first) {
                calls.add(onMain() + "test " + info.getTestName() + " " + first);
            }
        });
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(final ApptimizeTestInfo info) {
                calls.add(onMain() + "enrolled " + info.getTestName());
            }

            @Override
            public void onUnenrolledInTest(final ApptimizeTestInfo info, final Apptimize.UnenrollmentReason reason) {
                calls.add(onMain() + "unenrolled " + info.getTestName() + " " + reason);
            }
        });
        final Apptimize.OnExperimentsProcessedListener processed = new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                calls.add(onMain() + "processed");
            }
        };
        Apptimize.addOnExperimentsProcessedListener(processed);

        final Enrollment test = new Enrollment(AnyRules.DEFAULT, AllRules.DEFAULT, 51L, 510L, "checkout",
                "B", "green", Arrays.<Node>asList(new StringNode("checkout.color", "green", false,
                        AnyRules.DEFAULT, AllRules.DEFAULT)), null, 1, 0);
        final ExperimentStore store = Apptimize.core.getExperimentStore();
        store.updateMetaData(new TestList(Arrays.asList(test), 0), null, null, false);
        assertEquals("green", Apptimize.getString("checkout.color", "blue"));
        // Nothing is recorded yet: the listener calls are posted and wait until the main looper
        // idles.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Processed comes first, then enrolled, then the run and test-run listeners with first set
        // to true, since this is checkout's first run.
        assertEquals(Arrays.asList("main processed", "main enrolled checkout", "main run checkout green true",
                "main test checkout true"), calls);

        // a run marked again by id tells the run listeners only, as not the first
        calls.clear();
        // Marking test id 51 again reaches only the run listeners, now with first set to false; no
        // enrolled or processed call follows.
        Apptimize.markTestRun(51L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main run checkout green false", "main test checkout false"), calls);

        // a removed processed listener is no longer told; one added after it is
        calls.clear();
        Apptimize.removeOnExperimentsProcessedListener(processed);
        final Apptimize.OnExperimentsProcessedListener later = new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                calls.add(onMain() + "processed again");
            }
        };
        Apptimize.addOnExperimentsProcessedListener(later);
        store.updateMetaData(new TestList(Arrays.asList(test), 1), null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the later listener is told; processed was removed, and the same test brings no
        // enrolled or run calls.
        assertEquals(Arrays.asList("main processed again"), calls);
        Apptimize.removeOnExperimentsProcessedListener(later);

        calls.clear();
        // A new id unenrolls checkout with CUSTOMER_USER_ID_CHANGED and then enrolls it again.
        Apptimize.setCustomerUserId("another-user");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main unenrolled checkout CUSTOMER_USER_ID_CHANGED", "main enrolled checkout"),
                calls);

        // the same id again changes nothing
        calls.clear();
        Apptimize.setCustomerUserId("another-user");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }

    private static String onMain() {
        // Compares loopers: code on the main looper's thread gets "main ", any other thread gets
        // "other ".
        return Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ";
    }

    @Test
    public void userIdIsReadBackAndStoredAndAChangeOfUserDropsTheOldUsersAttributes() {
        final Application app = setUp();
        final String deviceId = Apptimize.getDeviceId();
        assertNotNull(deviceId);
        Apptimize.setUserAttribute("plan", "gold");

        // A changed user id is stored through AppUtils and drops the attributes set for the
        // previous user.
        Apptimize.setCustomerUserId("user-a");
        assertEquals("user-a", Apptimize.getCustomerUserId());
        assertEquals("user-a", AppUtils.getStoredUserId(app));
        assertTrue(Apptimize.getUserAttributes().isEmpty());

        // the same id again is no change: the attributes stay
        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.setCustomerUserId("user-a");
        // The attribute survives because setting the same id is not a change.
        assertEquals(Collections.<String, Object>singletonMap("plan", "gold"), Apptimize.getUserAttributes());

        // no user at all
        Apptimize.setCustomerUserId(null);
        assertNull(Apptimize.getCustomerUserId());
        assertNull(AppUtils.getStoredUserId(app));
        assertTrue(Apptimize.getUserAttributes().isEmpty());
        // The device id does not depend on the customer user id; clearing the user keeps it.
        assertEquals(deviceId, Apptimize.getDeviceId());
    }

    @Test
    public void attributesAreSetOneByOneOrManyReadBackAndCleared() {
        setUp();
        Apptimize.setUserAttribute("age", 30);
        final Map<String, Object> many = new HashMap<String, Object>();
        many.put("city", "Oslo");
        many.put("vip", true);
        Apptimize.setUserAttributes(many);

        final Map<String, Object> expected = new HashMap<String, Object>(many);
        expected.put("age", 30);
        assertEquals(expected, Apptimize.getUserAttributes());

        // a null value removes its attribute
        Apptimize.setUserAttribute("age", null);
        // Only city and vip remain.
        assertEquals(many, Apptimize.getUserAttributes());

        Apptimize.clearUserAttributes();
        assertTrue(Apptimize.getUserAttributes().isEmpty());

        // another group of attributes is kept apart from the custom ones
        Apptimize.setUserAttributes(Attribute.USER_TRAITS, many);
        // USER_TRAITS attributes are read through the core's group accessor, while
        // getUserAttributes returns only the custom group, which stays empty.
        assertEquals(many, Apptimize.core.getAttributes(Attribute.USER_TRAITS));
        assertTrue(Apptimize.getUserAttributes().isEmpty());
    }

    /**
     * Forced ids join the enrolled ids and the saved session; once there are any, the tests they name run, whatever
     * their conditions, and only those.
     */
    @Test
    public void forcedVariantsJoinTheEnrolledIdsAndTheSavedSessionAndRunTheTestsTheyName() throws Exception {
        setUp();
        final ExperimentStore store = Apptimize.core.getExperimentStore();
        // Two tests set forced.greeting: 71 with no conditions, and 42 whose AllRules fails. With
        // nothing forced only 71 runs, giving Hello.
        store.updateMetaData(new TestList(Arrays.asList(greeting(71L, "Hello", AllRules.DEFAULT),
                greeting(42L, "Hi", ConditionRulesTest.make(AllRules.class, Arrays.asList(ConditionRulesTest.no())))),
                0), null, null, false);
        assertEquals("Hello", Apptimize.getString("forced.greeting", "none"));

        Apptimize.forceVariant(42L);
        Apptimize.forceVariant(7L);
        // The duplicate force of 42 leaves the set {42, 7}.
        Apptimize.forceVariant(42L);
        // Once forced ids exist, only the tests they name run, so 42 runs despite its failing
        // condition, 71 does not, and the value is Hi.
        assertEquals("Hi", Apptimize.getString("forced.greeting", "none"));

        final HashSet<Long> forced = new HashSet<Long>(Arrays.asList(42L, 7L));
        assertEquals(forced, store.getTargetingIds());
        assertEquals(forced, store.getSession().getEnrolledIds());

        // with 42 dropped only 7, which names no test, is forced; cleared, the tests run by their conditions again
        Apptimize.removeForcedVariant(42L);
        assertEquals("none", Apptimize.getString("forced.greeting", "none"));
        Apptimize.clearForcedVariants();
        assertEquals("Hello", Apptimize.getString("forced.greeting", "none"));
        // Clearing also empties the ids saved in the session.
        assertTrue(store.getSession().getEnrolledIds().isEmpty());
    }

    private static Enrollment greeting(long id, String text, AllRules rules) {
        // The variant id is id * 10, so 71 gives 710; every test built here uses the name greeting
        // and the variable forced.greeting.
        return new Enrollment(AnyRules.DEFAULT, rules, id, id * 10, "greeting", null, text, Arrays.<Node>asList(
                new StringNode("forced.greeting", text, false, AnyRules.DEFAULT, AllRules.DEFAULT)),
                null, 1, 0);
    }
}
