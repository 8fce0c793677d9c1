package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * The Scope of a watched View: a selector attribute it lacks is read from the View's bound property of
 * that name, taking the value from before any override.
 */
class ViewScope implements Scope {
    private final BindingRegistry bindingRegistry;
    private final View view;
    private final Map<Binding<?, ?, ?>, Object> overrides;

    ViewScope(BindingRegistry bindingRegistry, View view, Map<Binding<?, ?, ?>, Object> overrides) {
        this.bindingRegistry = bindingRegistry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public String resolve(String key) {
        final Binding<?, ?, ?> binding = bindingRegistry.find(view, key);
        if (binding == null) {
            return null;
        }
        Object value;
        if (overrides.containsKey(binding)) {
            value = overrides.get(binding);
        } else {
            try {
                value = binding.getValue(view);
            } catch (JSONException e) {
                Logger.debug(BindingRegistry.tag, key, e);
                value = null;
            } catch (ReflectionException e) {
                Logger.debug(BindingRegistry.tag, key, e);
                value = null;
            }
        }
        return value == null ? null : value.toString();
    }
}
