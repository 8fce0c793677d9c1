package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Test
    public void setupFromAnActivityBuildsTheCore() {
        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertNotNull(Apptimize.core);
        assertEquals("Hello", activity.greeting.getText().toString());
    }
}
