/*
 * Exercises the public Apptimize calls for code blocks, variables, feature flags and ApptimizeVar
 * under Robolectric. The first tests run with no test list loaded; the later ones push test lists
 * straight into the experiment store. setUp raises the log level and builds ExampleActivity before
 * each test, so the SDK is set up and the core's messages reach ShadowLog, which logged()
 * searches. Each test checks the returned values, which block methods ran (through Greeting's ran
 * list), and which names or codes were logged. Tests that load a test list share Apptimize.core's
 * store, so facade calls after updateMetaData see its values.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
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
        /**
         * Holds, in call order, the name of each block method that ran; tests compare it with a
         * whole expected list, so an extra or repeated run shows up as a mismatch.
         */
        final List<String> ran = new ArrayList<String>();
        /**
         * When not null, baseline() throws this very instance after recording its run, so a test
         * can check with assertSame that runTest passes it through unchanged.
         */
        final RuntimeException failure;

        Greeting(final RuntimeException failure) {
            this.failure = failure;
        }

        @Override
        public void baseline() {
            // Recorded before the throw, so the run is listed even when baseline() fails.
            ran.add("baseline");
            if (failure != null) {
                throw failure;
            }
        }

        /**
         * runTestByName finds this method by its name "bigText", and a variant naming it selects
         * it, so renaming it breaks both paths.
         */
        public void bigText() {
            ran.add("bigText");
        }
    }

    @Before
    public void setUp() {
        // Set before setup so that the core's messages about names it found no value for are
        // written to the log that logged() reads.
        Apptimize.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        // setup() drives the activity through create, start and resume, and that is when the SDK
        // gets set up for every test here.
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    /**
     * Walks every message ShadowLog has captured and returns true at the first one containing text
     * as a substring, skipping items with a null message. Because any substring matches, callers
     * quote names such as "\"count\"" so that the name alone, inside some other message, does not
     * count.
     */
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
        // A null test name with explicit options still runs baseline(), so the options overload
        // takes the same fallback.
        Apptimize.runTest(null, unnamed, new ApptimizeOptions());
        assertEquals(Arrays.asList("baseline"), plain.ran);
        assertEquals(Arrays.asList("baseline"), unnamed.ran);
        assertTrue(logged("welcome"));

        // Kept in a local so the catch block can compare identity rather than just type or
        // message.
        final IllegalStateException thrown = new IllegalStateException("broken block");
        try {
            Apptimize.runTest("checkout", new Greeting(thrown));
            // Reached only if runTest returned normally instead of rethrowing.
            fail();
        } catch (final IllegalStateException e) {
            assertSame(thrown, e);
        }
        assertTrue(logged("checkout"));

        // a variant method named by the app runs whatever the user's variant; a method it lacks runs baseline()
        final Greeting named = new Greeting(null);
        Apptimize.runTestByName("welcome", named, "bigText");
        Apptimize.runTestByName("welcome", named, "smallText");
        // Both calls share one Greeting, so the list also shows their order: the named method
        // first, then the baseline fallback.
        assertEquals(Arrays.asList("bigText", "baseline"), named.ran);
    }

    @Test
    public void stringVariableGivesItsDefault() {
        assertEquals("Hello", Apptimize.getString("greeting", "Hello"));
        // An empty name with options still yields the default rather than throwing.
        assertEquals("none", Apptimize.getString("", "none", new ApptimizeOptions()));
        // A null default comes back as null, not as an empty string.
        assertNull(Apptimize.getString("title", null));
        assertTrue(logged("\"greeting\"") && logged("\"title\""));
    }

    @Test
    public void intVariableGivesItsDefault() {
        assertEquals(7, Apptimize.getInt("count", 7));
        // The test expects the null name to appear in the log as the quoted text "null".
        assertEquals(-3, Apptimize.getInt(null, -3, new ApptimizeOptions()));
        assertTrue(logged("\"count\"") && logged("\"null\""));
    }

    @Test
    public void doubleVariableGivesItsDefault() {
        // A delta of 0 demands exact equality; 2.5 and -0.25 are exactly representable as doubles,
        // so no rounding can make them differ.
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
        // The second create, with the same name and type, returns the first instance, so the first
        // default "Welcome" is kept and "Other" is ignored.
        assertSame(title, ApptimizeVar.createString("vars.title", "Other"));
        assertEquals("Welcome", title.value());
        // The same name under the Integer type gives a separate variable with its own default of
        // 9.
        assertEquals(Integer.valueOf(9), ApptimizeVar.createInteger("vars.title", 9).value());
        assertEquals(Double.valueOf(0.5), ApptimizeVar.createDouble("vars.rate", 0.5).value());
        assertTrue(logged("\"vars.rate\""));
    }

    /**
     * With a test list handed to the store's own metadata entry (updateMetaData, which UpdateMetaDataTask runs
     * for the server's answer), the server value wins, the variant method runs, a flag node set on turns the flag
     * on, a config item's value is read by its key, and a variable asked for under another type reports
     * VARIABLE_MISMATCH and keeps its default.
     */
    @Test
    public void serverValuesOverrideAndAMismatchingTypeKeepsTheDefault() throws Exception {
        // One running test with no targeting carries three nodes: a string variable, a scoped node
        // selecting "bigText" for the "welcome" block, and a boolean flag node set to true.
        final Enrollment test = new Enrollment(AnyRules.DEFAULT, AllRules.DEFAULT, 41L, 410L, "welcome",
                "B", "variantB", Arrays.<Node>asList(
                        new StringNode("vars.greeting", "Hi", false, AnyRules.DEFAULT, AllRules.DEFAULT),
                        new ScopedNode("welcome", "bigText", false, AnyRules.DEFAULT, AllRules.DEFAULT),
                        new BooleanNode("new_checkout", true, false, AnyRules.DEFAULT, AllRules.DEFAULT)),
                null, 1, 0);
        // This item sits outside any test, so vars.footer's value comes from the config item
        // itself, looked up by its key.
        final ConfigItem item = new ConfigItem("vars.footer", new StringSetting(90L, "Server footer"),
                SourceInfo.fromJson(new JSONObject()));
        // Called directly rather than through a server response, so the new list is in effect for
        // every facade call that follows in this test.
        Apptimize.core.getExperimentStore().updateMetaData(new TestList(Arrays.asList(test), Arrays.asList(item), 0),
                null, null, false);

        assertEquals("Hi", Apptimize.getString("vars.greeting", "Hello"));
        assertTrue(Apptimize.isFeatureFlagOn("new_checkout"));
        assertEquals("Server footer", Apptimize.getString("vars.footer", "Footer"));
        // An ApptimizeVar created after the update reads the server value as well.
        assertEquals("Hi", ApptimizeVar.createString("vars.greeting", "Hello").value());
        final Greeting block = new Greeting(null);
        Apptimize.runTest("welcome", block);
        assertEquals(Arrays.asList("bigText"), block.ran);

        // Checked first, to prove that the mismatch message comes from the getInt call below and
        // not from the string reads above.
        assertFalse(logged("VARIABLE_MISMATCH"));
        // vars.greeting holds a string on the server, so reading it as an int yields the default
        // 5.
        assertEquals(5, Apptimize.getInt("vars.greeting", 5));
        assertTrue(logged("VARIABLE_MISMATCH"));
        // a named setting without a value gives no variable
        assertTrue(ValueMapBuilder.collectByNames(new SettingsSection(new EntryList(Arrays.asList(
                new Entry("vars.none", new StringSetting(92L, null))))), Collections.singleton("vars.none")).isEmpty());
    }

    /**
     * A test whose conditions need the custom attribute plan == gold gives its value only once the user has it. A
     * test under a payload's bucket range gives none: the digest's name is blank, so the payload computes no bucket
     * for the user, and its ranges are not walked.
     */
    @Test
    public void aTestAppliesOnceItsConditionsMatchAndNotWhereNoBucketCanBeComputed() throws Exception {
        // The condition holds only when the user attribute plan equals "gold".
        final TargetingCondition gold = ConditionRulesTest.c(Operator.EQUALS, new ValueProperty("plan"), "gold");
        final Enrollment offer = new Enrollment(AnyRules.DEFAULT,
                ConditionRulesTest.make(AllRules.class, Arrays.asList(gold)), 61L, 610L, "offer", "B", "gold",
                Arrays.<Node>asList(new StringNode("offer.text", "Gold offer", false, AnyRules.DEFAULT,
                        AllRules.DEFAULT)), null, 1, 0);
        final Enrollment rollout = new Enrollment(AnyRules.DEFAULT, AllRules.DEFAULT, 62L, 620L, "rollout",
                "B", "new", Arrays.<Node>asList(new StringNode("rollout.label", "New", false, AnyRules.DEFAULT,
                        AllRules.DEFAULT)), null, 1, 0);
        // The rollout test is reachable only as a child of the payload's single action, under its
        // bucket range.
        final PayloadConfig payload = ConditionRulesTest.make(PayloadConfig.class,
                Arrays.<Condition>asList(new BytesCondition()), AnyRules.DEFAULT, AllRules.DEFAULT,
                Arrays.asList(ConditionRulesTest.action("[[0,1073741824]]", Collections.<TargetingCondition>emptyList(),
                        Arrays.<ConfigNode>asList(rollout))));
        Apptimize.core.getExperimentStore().updateMetaData(
                new TestList(Arrays.<ConfigNode>asList(offer, payload), 0), null, null, false);

        // No plan attribute is set yet, so the condition fails and the default is returned.
        assertEquals("Standard", Apptimize.getString("offer.text", "Standard"));
        // Setting the attribute makes the next read evaluate the targeting again, now with plan
        // set.
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("Gold offer", Apptimize.getString("offer.text", "Standard"));
        // rollout.label keeps its default even after the attribute is set, because no bucket is
        // computed for the payload.
        assertEquals("Old", Apptimize.getString("rollout.label", "Old"));
        // Only "offer" is reported, showing that the rollout test was never entered.
        assertEquals(Collections.singleton("offer"), Apptimize.getTestInfo().keySet());
    }

    /**
     * An action's SDK parameters become the options of the store's config when the tree is walked: a test whose
     * condition reads one through the config's value source runs from the next walk on. The name of an action whose
     * conditions the user matches is put among the extras, under the blank key; EventLogger tells how each test went.
     */
    @Test
    public void anActionsParametersReachTheConditionsAndAnEligibleActionIsNamedInTheExtras() throws Exception {
        // The action "perks" carries the SDK parameter banner=gold and matches only users whose
        // plan attribute is "gold".
        final Action perks = ConditionRulesTest.make(Action.class, "perks", ItemList.empty(),
                new ConfigData(null, null, null, null, null, null, null, null, Collections.singletonMap("banner", "gold")),
                ConditionRulesTest.make(AnyRules.class, Arrays.asList(
                        ConditionRulesTest.c(Operator.EQUALS, new ValueProperty("plan"), "gold"))),
                AllRules.DEFAULT, Collections.<ConfigNode>emptyList());
        // banner's targeting reads the parameter "banner", not a user attribute, so it depends on
        // what the config holds.
        final Enrollment banner = new Enrollment(AnyRules.DEFAULT, ConditionRulesTest.make(AllRules.class,
                Arrays.asList(ConditionRulesTest.c(Operator.EQUALS, new StringParameter("banner"), "gold"))), 71L,
                710L, "banner", "B", "gold", Arrays.<Node>asList(new StringNode("banner.text", "Gold banner", false,
                        AnyRules.DEFAULT, AllRules.DEFAULT)), null, 1, 0);
        final ExperimentStore store = Apptimize.core.getExperimentStore();
        store.updateMetaData(new TestList(Arrays.<ConfigNode>asList(perks, banner), 0), null, null, false);
        // On the walk that first publishes the parameter, banner's condition does not yet see it,
        // so the default is returned.
        assertEquals("Plain", Apptimize.getString("banner.text", "Plain"));
        // The user does not match perks yet, so only the parameter is among the values and no
        // action name is added.
        assertEquals(Collections.singletonMap("banner", "gold"), store.getConfigProvider().getValues());
        // This check and the one after the second walk show that EventLogger logged the banner
        // test differently on each walk.
        assertTrue(logged("bannergold"));

        // The attribute change triggers another walk, in which the parameter is visible and perks
        // now matches.
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("Gold banner", Apptimize.getString("banner.text", "Plain"));
        // Once perks matches, its name is added among the values beside the parameter.
        assertEquals("perks", store.getConfigProvider().getValues().get(""));
        assertTrue(logged("goldbanner"));
    }
}
