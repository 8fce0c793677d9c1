/*
 * Brings one View in line with its ViewWatcher's current state. Each trigger reaches the View
 * through the binding that the watcher's registry finds for this view and the trigger's key. The
 * watcher's overrides map outlives each run, so an original value saved by one state can be
 * restored by a later run. Events are dispatched only after the updating flag has been restored.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Runs on the UI thread after a ViewWatcher took a new state: writes the property changes (Triggers) of
 * that state to the View, keeping each property's former value in the watcher's overrides, and writes
 * back the former value of each property that no change covers any more; then reports the view events
 * that wait for the View to be shown.
 */
class ApplyViewStateTask extends PollTask {
    private final ViewWatcher watcher;
    private final View view;

    ApplyViewStateTask(ViewWatcher watcher, View view) {
        this.watcher = watcher;
        this.view = view;
    }

    @Override
    public void run() {
        // Raises the watcher's updating flag for the writes below and restores the previous value
        // in the finally block, even when a binding throws, so a run nested inside another update
        // leaves the flag as that update set it.
        final boolean oldUpdating = watcher.updating;
        watcher.updating = true;
        try {
            // Bindings set in this pass; a second trigger for the same binding is skipped, so the
            // first one in the state's trigger order wins.
            final Set<Binding<?, ?, ?>> applied = new HashSet<Binding<?, ?, ?>>();
            for (Trigger trigger : watcher.currentState.getTriggers()) {
                final Binding<?, ?, ?> binding = watcher.bindingRegistry.find(view, trigger.getKey());
                if (binding == null || applied.contains(binding)) {
                    continue;
                }
                try {
                    // Only the first write saves an original: a later state with a new value for
                    // the same binding keeps the saved value, so a restore gives back what the
                    // View showed before any state touched it.
                    if (!watcher.overrides.containsKey(binding)) {
                        watcher.overrides.put(binding, binding.getValue(view));
                    }
                    binding.setValue(view, trigger.getValue());
                    applied.add(binding);
                } catch (JSONException e) {
                    Logger.warning(ViewWatcher.className, trigger.getKey(), e);
                } catch (ReflectionException e) {
                    Logger.warning(ViewWatcher.className, trigger.getKey(), e);
                }
            }
            // Any binding not set in this pass gets its saved original back and leaves the map,
            // even when that write throws, so each saved value is restored at most once.
            final Iterator<Map.Entry<Binding<?, ?, ?>, Object>> it = watcher.overrides.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<Binding<?, ?, ?>, Object> entry = it.next();
                if (applied.contains(entry.getKey())) {
                    continue;
                }
                try {
                    entry.getKey().setValue(view, entry.getValue());
                } catch (ReflectionException e) {
                    Logger.warning(ViewWatcher.className, entry.getKey().getKey(), e);
                }
                it.remove();
            }
        } finally {
            watcher.updating = oldUpdating;
        }
        // the View now shows its state: the events that wait for it to be shown are reported
        watcher.dispatchPrimaryEvents();
    }
}
