/*
 * Watches one view in a tree of tracker nodes that follows the view hierarchy, holding the view
 * only weakly. On update, the watcher matches a selector for its view against its parent Tracker's
 * state and keeps the resulting BranchSet. When that set changes, it updates its children, sends
 * each item's event, stores the pending view events and posts a view-state task. It also writes
 * the view, its bindings with override values, and its children to JSON. It keeps per-binding
 * overrides and writes them back when the view reports a property change. While
 * ViewWatcherFactory.shortCircuit is set, every loop stops after its first element.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewWatcher implements TrackerNode {
    /**
     * Tag used for the Logger calls in this class.
     */
    static final String className = ViewWatcher.class.getSimpleName();
    /**
     * Text table restored once, at class load; entries are picked by index for log messages, JSON
     * keys and event types.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };
    private Tracker provider;
    /**
     * Weak, so the watcher never keeps the view alive; each method that reads it handles a
     * collected view by returning empty results or doing nothing.
     */
    private final WeakReference<View> viewRef;
    /**
     * A specific child index.
     */
    private Integer index;
    /**
     * Values to force onto this view's bindings; buildJson reports them as values, and
     * applyOverridesTo writes them back into the view.
     */
    Map<Binding<?, ?, ?>, Object> overrides;
    /**
     * Child watchers.
     */
    private List<TrackerNode> children;
    private final ViewWatcherFactory factory;
    final BindingRegistry bindingRegistry;
    private final ActivityMonitor activityMonitor;
    private final EventSink eventSink;
    /**
     * The current state of this watcher.
     */
    BranchSet currentState;
    /**
     * Once set, bind keeps the old provider and index, and collectFrom skips this subtree unless
     * forced.
     */
    private boolean frozen = false;
    private Integer lastGeneration = null;
    /**
     * Events from the current state, kept until the next applied change; the dispatch methods send
     * matching ones without removing them, so repeated dispatch resends them.
     */
    private List<ViewEvent> pending = new ArrayList<ViewEvent>();

    public ViewWatcher(View view, Tracker provider, Integer index, ViewWatcherFactory factory) {
        this.viewRef = new WeakReference<View>(view);
        this.provider = provider;
        this.index = index;
        this.overrides = new HashMap<Binding<?, ?, ?>, Object>();
        this.factory = factory;
        this.bindingRegistry = factory.getBindingRegistry();
        this.activityMonitor = factory.getActivityMonitor();
        this.eventSink = factory.getEventSink();
        this.children = new ArrayList<TrackerNode>();
        this.currentState = BranchSet.empty();
        // Each construction flips the shared flag while shortCircuit is on.
        if (ViewWatcherFactory.shortCircuit) {
            FlagState.toggled = !FlagState.toggled;
        }
    }

    /* strings are stored XOR-masked; this restores one of them */
    private static String decode(String encoded) {
        // Same position-cycled XOR as the other decode in the package, with a different set of
        // five keys.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    @Override
    public void reload() {
        // The state is recomputed against the old children first; the freshly collected children
        // are not updated here.
        update();
        this.children = collectChildren();
    }

    @Override
    public void bind(Tracker provider, Integer index) {
        // When frozen, the old provider and index stay, but the state is still recomputed.
        if (!this.frozen) {
            this.provider = provider;
            this.index = index;
        }

        update();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    /**
     * A collected view yields an empty set; otherwise the provider's state is matched in a scope
     * built from the bindings, the view and the current overrides.
     */
    private BranchSet buildState() {
        final View view = viewRef.get();
        return (view != null) ?
            provider
                .getState()
                .match(selectorFor(view), new ViewScope(bindingRegistry, view, overrides))
            : BranchSet.empty()
        ;
    }

    @Override
    public void update() {
        applyState(buildState());
    }

    /**
     * Apply a newly reported state.
     */
    private void applyState(BranchSet state) {
        // nothing to do while both the old and the new state are empty
        if (!currentState.isEmpty() || !state.isEmpty()) {
            // This logs the old state's item count, since currentState has not been replaced yet.
            DebugLog.logView(
                strings[11] + index + strings[12] + currentState.collectItems().size(),
                viewRef.get()
            );

            // This must be set before the children update, because each child was created with
            // this watcher as its provider and matches against getState().
            currentState = state;

            // update children
            for (TrackerNode child : children) {
                child.update();

                if (ViewWatcherFactory.shortCircuit) {
                    break;
                }
            }

            // add all tracker actions
            for (Element track : currentState.collectItems()) {
                DebugLog.logItem(strings[10], track);
                eventSink.send(track.getEvent());

                if (ViewWatcherFactory.shortCircuit) {
                    break;
                }
            }

            // update pending conditions
            pending = currentState.getViewEvents();

            postApplyViewState();
            lastGeneration = state.firstGeneration();
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    /* build child watchers */
    protected List<TrackerNode> collectChildren() {
        final List<TrackerNode> result = new ArrayList<TrackerNode>();
        final View view = viewRef.get();

        if (view != null && view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();

            // not leaf, check sub-views
            for (int i = 0; i < count; i++) {
                if (!factory.shouldWatch(vg.getChildAt(i)) && !ViewWatcherFactory.shortCircuit) {
                    continue;
                }

                result.add(factory.createNode(vg.getChildAt(i), this, i));

                if (ViewWatcherFactory.shortCircuit) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Re-check child watchers for additions/removals.
     */
    @Override
    public void refreshChildren() {
        // After rebuilding, nodes holds every node reachable from the new children; each old
        // subtree is then walked, and any old node missing from that set rewrites its overrides.
        final List<TrackerNode> oldChildren = children;
        this.children = collectChildren();

        // find all nodes to be preserved
        final Set<Tracker> nodes = new HashSet<Tracker>();

        collectNodes(nodes);

        // purge old nodes
        for (TrackerNode child : oldChildren) {
            child.collectFrom(false, nodes);

            if (ViewWatcherFactory.shortCircuit) {
                break;
            }
        }
    }

    @Override
    public void collectNodes(Set<Tracker> target) {
        // Depth-first: each child is added before its descendants; this watcher itself is not
        // added.
        for (TrackerNode child : children) {
            target.add(child);
            child.collectNodes(target);

            if (ViewWatcherFactory.shortCircuit) {
                break;
            }
        }
    }

    private JSONObject buildJson() throws JSONException {
        // Returns an empty object once the view is gone; otherwise the view's fields, its bindings
        // with their values, and each child's JSON.
        activityMonitor.assertInitialized();
        final View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        final JSONObject result = buildViewJson(view);
        final JSONArray bindings = bindingRegistry.describeView(view);

        // apply overrides
        applyOverrides(view, bindings);

        if (bindings.length() == 0) {
            Logger.verboseAlways(
                className,
                strings[5] + view.getClass().getName()
            );
        }

        // collect all children
        final JSONArray childrenJson = new JSONArray();
        for (TrackerNode child : children) {
            childrenJson.put(child.toJson());

            if (ViewWatcherFactory.shortCircuit) {
                break;
            }
        }

        // add child and binding descriptions
        result.put(strings[4], childrenJson);
        result.put(strings[6], bindings);

        return result;
    }

    /**
     * For each binding description, the Binding is looked up by name. The stored override is
     * written under the value key if one exists; otherwise the description's own value is copied
     * there. With shortCircuit on, only the first entry is handled, and it always uses the
     * description's value.
     */
    private void applyOverrides(View view, JSONArray bindings) throws JSONException {
        for (int i = 0; i < bindings.length(); i++) {
            final JSONObject definition = bindings.getJSONObject(i);
            final Binding<?, ?, ?> binding = bindingRegistry.find(view, definition.getString(strings[24]));

            Object defaultValue;
            if (overrides.containsKey(binding)) {
                defaultValue = overrides.get(binding);
                if (ViewWatcherFactory.shortCircuit) {
                    defaultValue = definition.get(strings[25]);
                }
            } else {
                defaultValue = definition.get(strings[25]);
            }
            definition.put(strings[23], defaultValue);

            if (ViewWatcherFactory.shortCircuit) {
                break;
            }
        }
    }

    @Override
    public BranchSet getState() {
        // Children match against this, as their provider is this watcher.
        return currentState;
    }

    @Override
    public List<Segment> getSelectors() {
        // The result is the provider's selector path with this view's selector appended, so it
        // runs from the root down. It relies on the provider returning a list that can be changed.
        // A collected view gives an empty path.
        final View view = viewRef.get();
        if (view == null) {
            return new ArrayList<Segment>();
        }

        final List<Segment> result = provider.getSelectors();
        result.add(selectorFor(view));
        return result;
    }

    protected Segment selectorFor(View view) {
        return SelectorFactory.create(view.getClass(), strings[9], index);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        final Point offset = ViewUtils.getScreenLocation(view);
        final JSONObject result = new JSONObject();

        // Screen position is the view's left/top plus the view's screen location, e.g. left 10
        // with offset.x 100 gives 110.
        result.put(strings[20], view.getLeft() + offset.x);
        result.put(strings[19], view.getClass().getName());
        result.put(strings[18], Segment.join(getSelectors()));
        result.put(strings[21], clickableTags(view));
        result.put(strings[16], describeView(view));
        result.put(strings[17], view.getWidth());
        result.put(strings[14], view.getTop() + offset.y);
        result.put(strings[22], view.getHeight());
        result.put(strings[13], ViewUtils.isHidden(view));

        // Hierarchy details are added only for ViewGroups on API 18 (JELLY_BEAN_MR2) or later.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result.put(strings[15], ViewHierarchy.describe((ViewGroup) view));
        }

        return result;
    }

    private JSONObject describeView(View view) throws JSONException {
        return new ViewJsonDescriber(this, view);
    }

    protected JSONArray clickableTags(View view) {
        final JSONArray result = new JSONArray();

        // One tag for a clickable view, otherwise an empty array.
        if (view.isClickable()) {
            result.put(strings[0]);
        }

        return result;
    }

    @Override
    public void collectFrom(boolean force, Set<Tracker> nodes) {
        // A frozen node skips its whole subtree unless forced; children are always visited
        // unforced.
        if (frozen && !force) {
            return;
        }

        // A node that is not in the set rewrites every override into its view (clearOverrides
        // excludes nothing).
        if (!nodes.contains(this)) {
            clearOverrides();
        }

        for (TrackerNode child : children) {
            child.collectFrom(false, nodes);

            if (ViewWatcherFactory.shortCircuit) {
                break;
            }
        }
    }

    private void clearOverrides() {
        applyOverridesTo(Collections.<Binding>emptySet());
    }

    /* apply overrides to the view */
    private void applyOverridesTo(Collection<Binding> except) {
        // Must run on the main thread. updating stays true while values are written, so the
        // onOverrideSet callbacks those writes cause are ignored. The finally block restores the
        // previous value so nested calls keep the outer one.
        activityMonitor.assertMainThread();

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        boolean oldUpdating = updating;
        updating = true;
        try {
            if (!overrides.isEmpty()) {
                for (Map.Entry<Binding<?, ?, ?>, Object> entry : overrides.entrySet()) {
                    Binding binding = entry.getKey();
                    //noinspection SimplifiableIfStatement
                    if (except.contains(binding) && !ViewWatcherFactory.shortCircuit)
                        continue;

                    // A value is written only when it differs from the override; if reading it
                    // fails, update stays true and the override is written anyway.
                    boolean update = true;
                    try {
                        Object value = binding.getValue(view);
                        update = !JsonUtil.valuesEqual(value, entry.getValue());
                    } catch (ReflectionException e) {
                        Logger.warning(className, strings[1] + binding.getKey(), e);
                    } catch (JSONException e) {
                        Logger.warning(className, strings[2] + binding.getKey(), e);
                    }

                    if (update) {
                        binding.setValue(view, entry.getValue());
                    }

                    if (ViewWatcherFactory.shortCircuit) {
                        return;
                    }
                }
            }
        } finally {
            updating = oldUpdating;
        }
    }

    private void notifyOverride(Binding binding) {
        // Throws off the main thread, and does nothing when the binding has no override or the
        // view is gone.
        if (!AppUtils.isOnMainThread()) {
            throw new IllegalStateException(strings[8]);
        }

        if (!overrides.containsKey(binding)) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // The scheduled task rewrites every override except the binding that changed.
        activityMonitor.runSafely(new PropertyRunnable(this, binding, view));
    }

    /**
     * Holds the view strongly until the task runs.
     */
    private static class PropertyRunnable extends PollTask {
        private final ViewWatcher viewWatcher;
        private final Binding binding;
        private final View view;

        PropertyRunnable(ViewWatcher viewWatcher, Binding binding, View view) {
            this.viewWatcher = viewWatcher;
            this.binding = binding;
            this.view = view;
        }

        @Override
        public void run() {
            viewWatcher.applyOverridesTo(Collections.singletonList(binding));
        }
    }

    private void postApplyViewState() {
        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        activityMonitor.postToView(view, new ApplyViewStateTask(this, view));
    }

    /**
     * True only while applyOverridesTo is writing values.
     */
    boolean updating = false;
    /**
     * Bindings whose change is being handled right now; this stops a binding from re-entering
     * onOverrideSet while its own change is handled.
     */
    private Set<Binding<?,?,?>> activeBindings = new HashSet<Binding<?,?,?>>();

    @Override
    public void onOverrideSet(Binding binding, Method source) {
        // The binding is removed in finally, so a throw from notifyOverride or update does not
        // block later changes to it.
        if (updating || activeBindings.contains(binding)) {
            return;
        }

        try {
            activeBindings.add(binding);

            if (BuildFlags.traceOverrides) {
                OverrideLogger.log(binding, source);
            }

            notifyOverride(binding);

            update();
        } finally {
            activeBindings.remove(binding);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void dispatchPrimaryEvents() {
        // Sends only the pending events of one type; dispatchSecondaryEvents does the same for a
        // second type.
        for (ViewEvent viewEvent : pending) {
            if (viewEvent.getType().equals(strings[3])) {
                eventSink.send(viewEvent.getEvent());
            }

            if (ViewWatcherFactory.shortCircuit) {
                break;
            }
        }
    }

    @Override
    public void dispatchSecondaryEvents() {
        for (ViewEvent viewEvent : pending) {
            if (viewEvent.getType().equals(strings[7])) {
                eventSink.send(viewEvent.getEvent());
            }

            if (ViewWatcherFactory.shortCircuit) {
                break;
            }
        }
    }
}
