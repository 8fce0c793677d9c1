/*
 * Covers the facade's setup. An Activity's launch builds the core with the example key, and a
 * later setup call swaps in a new core with its own key. The second test loads every class file
 * beside Apptimize.class, running static initializers, and collects failures so one report lists
 * them all.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Test
    public void setupFromAnActivityBuildsTheCoreAndASecondSetupReplacesIt() {
        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        final ApptimizeCore first = Apptimize.core;
        assertNotNull(first);
        assertEquals("Hello", activity.greeting.getText().toString());
        assertEquals("example-app-key", Apptimize.getAppKey());

        Apptimize.setup(activity, "second-key");
        // The new core has no value for greeting, so the default comes back.
        assertEquals("default", Apptimize.getString("greeting", "default"));
        assertNotSame(first, Apptimize.core);
        assertEquals("second-key", Apptimize.getAppKey());
    }

    @Test
    public void everyClassOfThePackageLoads() throws Exception {
        // File(URI) accepts only file URIs, so this works when classes load from a directory, not
        // from inside a jar.
        final File dir = new File(Apptimize.class.getResource("Apptimize.class").toURI()).getParentFile();
        final List<String> failed = new ArrayList<String>();
        int loaded = 0;
        for (final File file : dir.listFiles()) {
            final String name = file.getName();
            if (!name.endsWith(".class")) {
                continue;
            }
            try {
                // 6 is the length of ".class"; initialize set to true runs each static
                // initializer, so errors there are caught too.
                Class.forName("com.apptimize." + name.substring(0, name.length() - 6), true,
                        Apptimize.class.getClassLoader());
                loaded++;
            } catch (final Throwable t) {
                failed.add(name + ": " + t);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
        // The floor keeps a wrong directory, where the loop finds no classes and nothing fails,
        // from passing.
        assertTrue(loaded > 500);
    }
}
