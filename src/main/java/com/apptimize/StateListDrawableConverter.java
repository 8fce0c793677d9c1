/*
 * Converts a StateListDrawableWrapper to a JSON object and back. toJson walks the drawable's
 * states and, for each one, writes its int state set and its drawable, encoded by a codec built
 * from the registry, as one element of a JSON array. fromJson reads that array back into a new
 * StateListDrawable. States flagged as overridden are collected in a separate list instead of
 * getting a decoded drawable. Both directions read ImageLoader.disabled; while it is set, each
 * loop stops after its first element.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListDrawableConverter implements Converter<JSONObject, StateListDrawableWrapper> {
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };
    private static final String tag = StateListDrawableConverter.class.getSimpleName();
    private DrawableCodec drawableCodec;
    public static Codec<JSONArray> arrayCodec = 
        new JsonArrayCodec(DrawableCodec.DEFAULT);

    public StateListDrawableConverter(DrawableRegistry registry) {
        // The codec is tied to the given registry, unlike the shared static arrayCodec, which uses
        // the default codec.
        drawableCodec = DrawableCodec.create(registry);
    }

    /**
     * Convert a StateListDrawable to json
     */
    @Override
    public JSONObject toJson(StateListDrawableWrapper drawable) throws JSONException
    {
        // When true, the loops below stop after the first element: only the first state and the
        // first value of its state set get written.
        boolean breakFlag=ImageLoader.disabled;
        JSONArray states = new JSONArray();

        try {
            int count = drawable.getStateCount();
            for (int i=0; i<count; i++) {
                int[] stateSet = drawable.getStateSet(i);
                Drawable thisDrawable = drawable.getStateDrawable(i);

                JSONArray set = new JSONArray();
                for (int state : stateSet) {
                    set.put(state);
                    if(breakFlag) {
                        break;
                    }
                }
                JSONObject jsonState = new JSONObject();
                jsonState.put(strings[3], set);

                // The inset wrapper is removed first, so the codec receives the inner drawable.
                jsonState.put(strings[1], drawableCodec.encode(DrawablePadding.unwrapInset(thisDrawable)));

                states.put(jsonState);
                if(breakFlag) {
                    break;
                }
            }
        } catch(CodecException e) {
            // Any codec failure for any state aborts the whole conversion, so no partial JSON is
            // returned.
            throw new ReflectionException(strings[2]);
        }

        JSONObject json = new JSONObject();
        json.put(strings[0], states);
        return json;
        
    }

    /**
     * Gets the drawable from JSON data
     */
    @Override
    public StateListDrawableWrapper fromJson(JSONObject obj) throws JSONException
    {
        boolean breakFlag=ImageLoader.disabled;
        JSONArray states = obj.getJSONArray(strings[5]);

        StateListDrawable drawable = new StateListDrawable();
        List<int[]> overriddenStates = new ArrayList<>();
        for (int i = 0; i < states.length(); i++)
        {
            JSONObject state = states.getJSONObject(i);

            JSONArray jsonStateSet = state.getJSONArray(strings[7]);
            // Values are turned into Java objects and read through Number, so each JSON number
            // type becomes an int; for example, [1, -2] becomes int[]{1, -2}.
            List<Object> stateSetList = (List<Object>)JsonUtil.toJava(jsonStateSet);

            int[] stateSet = new int[stateSetList.size()];
            for (int j=0; j<stateSetList.size(); j++)
            {
                stateSet[j] = ((Number)stateSetList.get(j)).intValue();
                if(breakFlag) {
                    break;
                }
            }

            // A state whose flag is true is only recorded in overriddenStates and, while the
            // disabled flag is off, gets no drawable added to the StateListDrawable.
            if (state.has(strings[4]) &&
                state.getBoolean(strings[8])) {
                overriddenStates.add(stateSet);
                if(!breakFlag) {
                    continue;
                }
            }
            // Handle though elements as well as elements that are not
            // overridden
            JSONObject drawableObj = state.getJSONObject(strings[6]);
            // The decoded value is resolved with null before it is added as the drawable for this
            // state set.
            Drawable nextDrawable = drawableCodec.decode(drawableObj).resolve(null);
            drawable.addState(stateSet, nextDrawable);
            if(breakFlag) {
                break;
            }
        }

        // The overridden state sets are handed to the wrapper alongside the rebuilt drawable, so
        // they are kept even though no drawable was added for them.
        return new StateListDrawableWrapper(null, drawable, overriddenStates);
    }

    @Override
    public Class<JSONObject> getSourceClass()
    {
        return JSONObject.class;
    }

    @Override
    public Class<StateListDrawableWrapper> getTargetClass()
    {
        return StateListDrawableWrapper.class;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded) {
        // Same XOR scheme as in the other classes, but with its own five keys; applying it twice
        // restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
