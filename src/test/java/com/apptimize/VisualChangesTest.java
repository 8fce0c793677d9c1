/*
 * Sets up ExampleActivity, finds the store's VisualChangeUpdater among its processed listeners,
 * and checks that view-property changes from a test list reach the activity's TextView only once
 * it is resumed. It then drives the same updater through the preview sink and clears the changes.
 * Next it exercises the image loader's drawable resolver and state-list converter. Last, it reads
 * the log for the popup and dialog hook failures. field() reads private state by reflection, and
 * path() builds the selector JSON that ties a bundle to a view.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    // a 2x3 PNG
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGP4z8AARAwoFABE0AX7pM/egAAAAABJRU5ErkJggg==";

    @Test
    public void visualChangesReachTheResumedActivitysViewsImagesLoadAndPopupHooksFail() throws Exception {
        final ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        final TextView greeting = controller.get().greeting;
        VisualChangeUpdater updater = null;
        // Keeps the last VisualChangeUpdater in the list; if there is none, updater stays null and
        // the next line throws NullPointerException.
        for (final ProcessedListener listener : Apptimize.core.getExperimentStore().experimentsProcessedListeners) {
            updater = listener instanceof VisualChangeUpdater ? (VisualChangeUpdater) listener : updater;
        }
        // Reads the private factory to confirm that the greeting view is tracked before any change
        // is sent.
        final ViewWatcherFactory views = (ViewWatcherFactory) field(updater.images.activityRegistry, "factory");
        assertTrue(((Map<?, ?>) field(views, "nodes")).containsKey(greeting));
        // Registers a "text" binding so a bundle's "text" key is read through getText and written
        // through setText; "noSuchProperty" has no binding, and the test passes only if that key
        // does not stop the rest of the bundle.
        views.getBindingRegistry().bind(new Binding<String, CharSequence, TextView>("text", TextView.class, "getText",
                "setText", CharSequence.class, new StringConverter()));

        // "" is the hidden key of a bundle's selector path and of the View selectors' class/index attribute
        final JSONArray bundles = new JSONArray()
                .put(new JSONObject().put("", path(ExampleActivity.class.getName(), greeting))
                        .put("text", "Changed").put("noSuchProperty", 1))
                .put(new JSONObject().put("", path("com.example.OtherActivity", greeting)).put("text", "Other"));
        // a content update: the store takes a test list whose running test (no targeting) carries the bundles
        final List<Node> changes = new ArrayList<Node>();
        for (final EventBundle bundle : EventBundle.fromJsonArray(bundles)) {
            changes.add(new JsonUpdate(bundle, AnyRules.DEFAULT, AllRules.DEFAULT));
        }
        // Paused before the update, so the test can show that changes wait for a resumed activity.
        controller.pause();
        Apptimize.core.getExperimentStore().updateMetaData(new TestList(Arrays.asList(new Enrollment(
                AnyRules.DEFAULT, AllRules.DEFAULT, 61L, 610L, "look", "B", "variantB", changes, null, 1, 0)),
                0), null, null, false);
        // Runs pending main-thread work, so any posted application of changes has happened before
        // the check.
        ShadowLooper.idleMainLooper();
        assertEquals("Hello", greeting.getText().toString());
        controller.resume();
        // Resuming applies the matching bundle; the bundle aimed at OtherActivity does not touch
        // this view.
        assertEquals("Changed", greeting.getText().toString());

        // setup gave the preview channel's sink a handler that acts on these views; a command of the channel's
        // shape (its type is blank) takes the first branch, whose refresh applies the changes over the app's write
        final EventSink sink = Apptimize.core.getEventSink();
        // The preview handler holds the very same updater, so preview commands and content updates
        // act on one set of changes.
        assertSame(updater, ((PreviewCommandHandler) sink.handler).changes);
        // Simulates the app overwriting the changed text.
        greeting.setText("Hello");
        sink.handleCommand(new JSONObject().put("", ""), sink.state);
        assertEquals("Changed", greeting.getText().toString());
        // Applying an empty list brings back "Hello", so the updater restores each view's value
        // from before its change.
        updater.apply(new ArrayList<EventBundle>());
        assertEquals("Hello", greeting.getText().toString());

        final ImageLoader images = updater.images;
        // the resolver's URI scheme is blank: a drawable gets no URI
        final DrawableRegistry resolver = images.newResolver();
        try {
            // Registering fails with a RuntimeException whose cause is URISyntaxException, which
            // the catch below checks.
            resolver.register(new ColorDrawable(0xffff0000));
            fail();
        } catch (final RuntimeException e) {
            assertTrue(e.getCause() instanceof URISyntaxException);
        }
        // the state list's keys are all blank: an empty list round-trips, a state's set is read as its flag
        final StateListDrawableConverter converter = new StateListDrawableConverter(resolver);
        final StateListDrawableWrapper empty = converter.fromJson(new JSONObject().put("", new JSONArray()));
        assertEquals(0, empty.getStateCount());
        assertEquals("{\"\":[]}", converter.toJson(empty).toString());
        try {
            // A state entry carrying the pressed-state attribute is rejected with a JSONException.
            converter.fromJson(new JSONObject().put("", new JSONArray().put(new JSONObject().put("",
                    new JSONArray().put(android.R.attr.state_pressed)))));
            fail();
        } catch (final JSONException expected) {
            assertNotNull(expected.getMessage());
        }

        // popups and dialogs: the hooked methods' names are blank, so setup took the install failure branch
        final List<String> failed = new ArrayList<String>();
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Collects the messages of the throwables logged at ERROR under that code, in log
            // order.
            if (item.type == Log.ERROR && "HOOK_INSTALL_FAILED".equals(item.msg)) {
                failed.add(item.throwable.getMessage());
            }
        }
        // Exactly two hooks failed, the popup one first and then the dialog one.
        assertEquals(2, failed.size());
        assertTrue(failed.get(0).startsWith("android.widget.PopupWindow."));
        assertTrue(failed.get(1).startsWith("android.app.Dialog."));
    }

    // the selector path from the Activity down to the View: the Activity's class, any decor, then child indexes
    private static JSONArray path(final String activityClass, final View view) throws JSONException {
        // Built root-first by inserting at index 0 while climbing from the view to its ancestors.
        final List<JSONObject> indexes = new ArrayList<JSONObject>();
        // Stops at the first ancestor whose parent is not a ViewGroup, so every index is taken
        // within a real ViewGroup.
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            indexes.add(0, new JSONObject().put("", String.valueOf(((ViewGroup) child.getParent()).indexOfChild(child))));
        }
        // Order matters: the activity element, then an empty element, then the indexes from the
        // topmost ViewGroup down to the view.
        final JSONArray path = new JSONArray().put(new JSONObject().put("", activityClass)).put(new JSONObject());
        for (final JSONObject index : indexes) {
            path.put(index);
        }
        return path;
    }

    private static Object field(final Object owner, final String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones;
        // any other name throws NoSuchFieldException.
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
