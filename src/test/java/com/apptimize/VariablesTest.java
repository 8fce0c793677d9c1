package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Code-block tests, variables, feature flags and ApptimizeVar from the facade after setup. Without a test list (setup's
 * request for one ends in its error branch: its method is a blank literal), each call takes the core's fallback:
 * baseline(), the default, a flag that is off. The core logs the quoted name it found no value for.
 */
@RunWith(RobolectricTestRunner.class)
public class VariablesTest {
    /** A code block of the app: baseline() and the variant "bigText", each noting that it ran. */
    static class Greeting extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();
        final RuntimeException failure;

        Greeting(final RuntimeException failure) {
            this.failure = failure;
        }

        @Override
        public void baseline() {
            ran.add("baseline");
            if (failure != null) {
                throw failure;
            }
        }

        public void bigText() {
            ran.add("bigText");
        }
    }

    @Before
    public void setUp() {
        Apptimize.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    private static boolean logged(final String text) {
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void runTestRunsBaselineAndHandsBackWhatItThrew() {
        final Greeting plain = new Greeting(null);
        Apptimize.runTest("welcome", plain);
        final Greeting unnamed = new Greeting(null);
        Apptimize.runTest(null, unnamed, new ApptimizeOptions());
        assertEquals(Arrays.asList("baseline"), plain.ran);
        assertEquals(Arrays.asList("baseline"), unnamed.ran);
        assertTrue(logged("welcome"));

        final IllegalStateException thrown = new IllegalStateException("broken block");
        try {
            Apptimize.runTest("checkout", new Greeting(thrown));
            fail();
        } catch (final IllegalStateException e) {
            assertSame(thrown, e);
        }
        assertTrue(logged("checkout"));
    }

    @Test
    public void stringVariableGivesItsDefault() {
        assertEquals("Hello", Apptimize.getString("greeting", "Hello"));
        assertEquals("none", Apptimize.getString("", "none", new ApptimizeOptions()));
        assertNull(Apptimize.getString("title", null));
        assertTrue(logged("\"greeting\"") && logged("\"title\""));
    }

    @Test
    public void intVariableGivesItsDefault() {
        assertEquals(7, Apptimize.getInt("count", 7));
        assertEquals(-3, Apptimize.getInt(null, -3, new ApptimizeOptions()));
        assertTrue(logged("\"count\"") && logged("\"null\""));
    }

    @Test
    public void doubleVariableGivesItsDefault() {
        assertEquals(2.5, Apptimize.getDouble("ratio", 2.5), 0);
        assertEquals(-0.25, Apptimize.getDouble("", -0.25, new ApptimizeOptions()), 0);
        assertTrue(logged("\"ratio\""));
    }

    @Test
    public void featureFlagIsOffByDefault() {
        assertFalse(Apptimize.isFeatureFlagOn("new_checkout"));
        assertFalse(Apptimize.isFeatureFlagOn("", new ApptimizeOptions()));
        assertTrue(logged("\"new_checkout\""));
    }

    @Test
    public void apptimizeVarIsDeclaredOncePerTypeAndGivesItsDefault() {
        final ApptimizeVar<String> title = ApptimizeVar.createString("vars.title", "Welcome");
        assertSame(title, ApptimizeVar.createString("vars.title", "Other"));
        assertEquals("Welcome", title.value());
        assertEquals(Integer.valueOf(9), ApptimizeVar.createInteger("vars.title", 9).value());
        assertEquals(Double.valueOf(0.5), ApptimizeVar.createDouble("vars.rate", 0.5).value());
        assertTrue(logged("\"vars.rate\""));
    }

    /**
     * With a test list handed to the store's own metadata entry (updateMetaData, which UpdateMetaDataTask runs
     * for the server's answer), the server value wins, the variant method runs, and a
     * variable asked for under another type reports VARIABLE_MISMATCH and keeps its default.
     */
    @Test
    public void serverValuesOverrideAndAMismatchingTypeKeepsTheDefault() {
        final Enrollment test = new Enrollment(AudienceRules.DEFAULT, SessionRules.DEFAULT, 41L, 410L, "welcome",
                "B", "variantB", Arrays.<Node>asList(
                        new StringNode("vars.greeting", "Hi", false, AudienceRules.DEFAULT, SessionRules.DEFAULT),
                        new ScopedNode("welcome", "bigText", false, AudienceRules.DEFAULT, SessionRules.DEFAULT)),
                null, 1, 0);
        Apptimize.core.getExperimentStore().updateMetaData(new TestList(Arrays.asList(test), 0), null, null, false);

        assertEquals("Hi", Apptimize.getString("vars.greeting", "Hello"));
        assertEquals("Hi", ApptimizeVar.createString("vars.greeting", "Hello").value());
        final Greeting block = new Greeting(null);
        Apptimize.runTest("welcome", block);
        assertEquals(Arrays.asList("bigText"), block.ran);

        assertFalse(logged("VARIABLE_MISMATCH"));
        assertEquals(5, Apptimize.getInt("vars.greeting", 5));
        assertTrue(logged("VARIABLE_MISMATCH"));
    }
}
