/*
 * Activity that stands in for an app in tests: onCreate sets up the SDK with a fixed key, then
 * shows the greeting variable, or Hello when it has no value.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Plays the app: starts the SDK in onCreate and shows a variable's value. */
public class ExampleActivity extends Activity {
    TextView greeting;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setup(this, "example-app-key");
        greeting = new TextView(this);
        greeting.setText(Apptimize.getString("greeting", "Hello"));
        setContentView(greeting);
    }
}
