/*
 * takeImage separates image answers from everything else; all other messages go to one command
 * method each. Commands that report state end in describe. describe posts a callback through the
 * registry's ActivityMonitor, and the answer leaves through sink.sendMessage from inside that
 * callback. Screen captures are diffed against the previous one kept in the BitmapDiffer, so
 * repeated capture commands send only the pixels that changed.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the preview editor's commands that the server channel (EventSink) hands on: tells the editor this
 * device, the resumed Activity's views and its screen, applies the editor's visual changes, and gives the image
 * loader the images that the channel answers ActivityRegistry's requests with.
 */
final class PreviewCommandHandler implements CommandHandler {
    // JSON keys of the commands' contents and of the answers; hidden, blank like the package's others
    static final String CHANGES_KEY = "";
    static final String ENABLED_KEY = "";
    static final String IMAGE_KEY = "";
    static final String FRAME_KEY = "";
    private static final String TAG = PreviewCommandHandler.class.getSimpleName();

    final EventSink sink;
    final ActivityRegistry activities;
    final VisualChangeUpdater changes;
    /**
     * Keeps the previous capture between calls, so each diff is relative to the last capture made
     * by this handler.
     */
    private final BitmapDiffer screens = new BitmapDiffer();

    PreviewCommandHandler(final EventSink sink, final ActivityRegistry activities, final VisualChangeUpdater changes) {
        this.sink = sink;
        this.activities = activities;
        this.changes = changes;
    }

    /**
     * An answer to ActivityRegistry.request names the URI it answers under the request's key, with the image data:
     * it goes to the image loader. Returns false for anything else, which is a command.
     */
    @Override
    public boolean takeImage(final JSONObject message) {
        // optString gives an empty string for a missing key, so a message that lacks the URI key,
        // or has an empty one, goes down the command path instead.
        if (message.optString(ActivityRegistry.URI_KEY).length() == 0) {
            return false;
        }
        // The whole message is handed over, and the loader reads the URI and the image data from
        // it.
        changes.images.loadFromJson(message);
        return true;
    }

    /** Applies the visual changes in force to the resumed Activity again and tells the editor the app's variables. */
    @Override
    public void refresh() {
        activities.refresh();
        sink.sendVariables();
    }

    /** The editor picked this device: it is told the device and the resumed Activity's views. */
    @Override
    public void select(final JSONObject command) {
        // The device id is sent straight away from the calling thread; the view tree goes out only
        // once describe's callback runs.
        sink.sendNotice(sink.deviceId);
        describe(false);
    }

    /** The part of the resumed Activity's screen that changed since the last capture, as a PNG. */
    @Override
    public void capture(final JSONObject command) {
        describe(true);
    }

    /** The views with their frames, which the editor highlights the ones it points at in. */
    @Override
    public void highlight(final JSONObject command) {
        describe(false);
    }

    /** The editor's visual changes, applied to the resumed Activity once the images they name are loaded. */
    @Override
    public void apply(final JSONObject command) {
        try {
            // A missing or non-array CHANGES_KEY throws JSONException. The whole command is then
            // logged as a warning and no change is applied.
            changes.apply(EventBundle.fromJsonArray(command.getJSONArray(CHANGES_KEY)));
        } catch (JSONException e) {
            Logger.warning(TAG, command.toString(), e);
        }
    }

    /** The editor's changes replace those in force, as apply does; the refresh that follows tells the variables. */
    @Override
    public void update(final JSONObject command) {
        apply(command);
    }

    /** The editor starts or stops previewing on this device: the channel is enabled, and opened, or closed. */
    @Override
    public void preview(final JSONObject command) {
        // optBoolean defaults to true, so a preview command without ENABLED_KEY enables the
        // channel and only an explicit false disables it; flush runs in both cases, after the flag
        // is set.
        sink.setDisabled(!command.optBoolean(ENABLED_KEY, true));
        sink.flush();
    }

    /** Sends the resumed Activity's views (ViewWatcher.toJson), or the changed part of its screen, on its UI thread. */
    private void describe(final boolean screen) {
        // dispatchCallback later hands onActivity the resumed Activity, or null, so the view tree
        // and the screen are both read in that callback rather than on the caller's thread.
        activities.monitor.dispatchCallback(new ActivityLifecycleCallback() {
            @Override
            public void onActivity(final Activity activity) {
                // Nothing is sent when there is no Activity or the registry has no tracked root
                // for it. A screen capture needs the root as well, even though it draws the decor
                // view instead.
                final TrackerNode root = activity == null ? null : activities.getRoot(activity);
                if (root == null) {
                    return;
                }
                try {
                    final JSONObject message = screen ? capture(ViewUtils.getDecorView(activity)) : root.toJson();
                    // capture returns null when the view has no size or nothing changed, and no
                    // message is sent then.
                    if (message != null) {
                        sink.sendMessage(message);
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here; the Activity's toString in the log shows
                    // which screen failed.
                    Logger.warning(TAG, activity.toString(), e);
                }
            }
        });
    }

    /** The region of the view that changed since the last capture (BitmapDiffer) as a PNG, or null if none did. */
    private JSONObject capture(final View view) throws JSONException {
        // A view that has not been laid out has zero size, and createBitmap throws
        // IllegalArgumentException for a zero dimension, so capture returns early.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        // ARGB_8888 uses four bytes per pixel, so a 1080×1920 view needs 8,294,400 bytes for this
        // bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A null Rect means nothing changed since the last capture, and the method returns without
        // building a message.
        final Rect changed = screens.diff(bitmap);
        if (changed == null) {
            return null;
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Only the changed rectangle is cut out and compressed. PNG ignores the quality value of
        // 100, so the crop stays lossless.
        Bitmap.createBitmap(bitmap, changed.left, changed.top, changed.width(), changed.height())
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        final JSONObject message = new JSONObject();
        // Base64 text lets the PNG bytes travel inside a JSON string.
        message.put(IMAGE_KEY, Base64Codec.encode(png.toByteArray()));
        // The frame lists left, top, right and bottom in view pixels, with right and bottom
        // exclusive. A change over x 10 to 29 and y 5 to 14 gives [10,5,30,15] and a 20×10 image.
        message.put(FRAME_KEY, new JSONArray().put(changed.left).put(changed.top).put(changed.right).put(changed.bottom));
        return message;
    }
}
