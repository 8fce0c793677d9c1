/*
 * Registers bindings by owning class name and binding key, hooks each binding's setter through a
 * view-watcher factory, and answers lookups for views. Lookups climb the superclass chain, so a
 * binding on a base class also serves its subclasses and the nearest class wins. describeView
 * serializes the bindings found along that chain into a JSON array. setFactory has to run before
 * bind or bindMethod, or no hook is installed.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingRegistry {
    public static final String tag;
    /**
     * The outer key is the fully qualified name from Class.getName and the inner key is the
     * binding key; registering the same class and key again replaces the earlier binding.
     */
    private final Map<String, Map<String, Binding<?, ?, ?>>> bindings = new HashMap<>();
    private ViewWatcherFactory factory;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        tag = BindingRegistry.class.getSimpleName();
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int position = 0;
        while (position < chars.length) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        return new String(chars).intern();
    }

    /**
     * This only logs. A binding whose target value is a Drawable or JsonEntity, but whose key
     * ImageLoader does not treat as a drawable key, is still registered.
     */
    private static void warnIfUnsupported(Binding<?, ?, ?> binding) {
        Class<?> targetClass = binding.getTarget().getValueClass();
        if ((Drawable.class.isAssignableFrom(targetClass) || JsonEntity.class.isAssignableFrom(targetClass)) && !ImageLoader.isDrawableKey(binding.getKey())) {
            Logger.error(tag, strings[1] + binding.getKey() + strings[0]);
        }
    }

    public Binding register(Binding<?, ?, ?> binding) {
        boolean debugMode = Flags.debugFlag;
        String name = binding.getSpec().getType().getName();
        warnIfUnsupported(binding);
        if (!this.bindings.containsKey(name)) {
            this.bindings.put(name, new HashMap<>());
        }
        this.bindings.get(name).put(binding.getKey(), binding);
        if (TaskStatus.running) {
            Flags.debugFlag = !debugMode;
        }
        return binding;
    }

    /**
     * With a factory present, this installs a MethodCallback hook on the method through
     * RuntimeChecks and stores the method on the binding. Without a factory it logs an error and
     * installs nothing.
     */
    private void attachMethod(Binding<?, ?, ?> binding, Method method) {
        if (this.factory != null) {
            RuntimeChecks.installHook(method, new MethodCallback(this.factory, binding, method));
            binding.setMethod(method);
            if (!Flags.debugFlag) {
                return;
            }
        }
        Logger.error(tag, strings[2]);
    }

    public <S, T, V> Binding<S, T, V> bind(Binding<S, T, V> binding) {
        register(binding);
        // If the spec has no setter, the binding stays registered for find and describeView but
        // gets no hook; the NoSuchMethodException is logged as a warning, not thrown.
        try {
            attachMethod(binding, binding.getSpec().getSetter());
        } catch (NoSuchMethodException e) {
            Logger.warning(tag, strings[6] + binding.getKey(), e);
        }
        return binding;
    }

    public void bindMethod(Binding<?, ?, ?> binding, Method method) {
        attachMethod(binding, method);
    }

    public Binding<?, ?, ?> find(Object object, String key) {
        return findInHierarchy(object.getClass(), key);
    }

    /**
     * For a subclass C of B, a key absent from C's map (or with no map for C) is looked up on B
     * and so on toward Object. Past the root getSuperclass gives null, so the result is null.
     */
    private Binding<?, ?, ?> findInHierarchy(Class<?> type, String key) {
        if (type == null) {
            return null;
        }
        Map<String, Binding<?, ?, ?>> map = this.bindings.get(type.getName());
        if (map == null || !map.containsKey(key)) {
            return findInHierarchy(type.getSuperclass(), key);
        }
        return map.get(key);
    }

    /**
     * Unlike find, this does not stop at the nearest class: a key bound on both a subclass and its
     * base yields two entries, the subclass's first.
     */
    public JSONArray describeView(View view) {
        boolean debugMode = Flags.debugFlag;
        Class<?> type = view.getClass();
        JSONArray json = new JSONArray();
        while (type != null) {
            Map<String, Binding<?, ?, ?>> map = this.bindings.get(type.getName());
            if (map != null || debugMode) {
                for (Binding binding : map.values()) {
                    try {
                        JSONObject object = binding.toJson(view);
                        // A binding that produces no JSON for this view is left out, with an info
                        // log.
                        if (object == null) {
                            Logger.info(tag, String.format(strings[3], binding.getKey(), view));
                            if (!debugMode) {
                                continue;
                            }
                        }
                        json.put(object);
                    } catch (JSONException e) {
                        Logger.info(tag, String.format(strings[5], binding.getKey(), view), e);
                    } catch (ReflectionException e) {
                        // A FatalError outside debug builds is skipped silently. Other reflection
                        // failures are logged at debug level, and the binding is likewise omitted.
                        if (e instanceof FatalError && !BuildFlags.debug && !debugMode) {
                            continue;
                        }
                        Logger.debug(tag, String.format(strings[4], binding.getKey(), view), e);
                    }
                    if (debugMode) {
                        break;
                    }
                }
            }
            type = type.getSuperclass();
            if (debugMode) {
                break;
            }
        }
        return json;
    }

    /**
     * Hooks are only installed at bind time, so bindings made before this call stay unhooked.
     */
    public void setFactory(ViewWatcherFactory factory) {
        this.factory = factory;
    }
}
