/*
 * Keeps an optional padding rectangle, applies it to drawables by wrapping them in an
 * InsetDrawable, and moves it to and from JSON. Instances come from fromJson or fromDrawable. A
 * null rectangle means no padding: applyPadding then returns the drawable unchanged and toJson
 * writes nothing. The JSON keys live in STRINGS, decoded once when the class loads.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawablePadding {

    /**
     * Each index selects one of the JSON keys used by writePadding and readPadding.
     */
    private static final String[] STRINGS = decodeAll(
            "", "", "", "", "", "", "", "", "", "", "");

    /**
     * Null when there is no padding; insetDrawable and writePadding check for null before reading
     * it.
     */
    private final Rect padding;

    private DrawablePadding(Rect padding) {
        this.padding = padding;
    }

    private static String[] decodeAll(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        return decoded;
    }

    // Reverses the XOR masking applied to the stored string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        // Interning makes equal decoded keys share one String instance.
        return new String(chars).intern();
    }

    /**
     * The mask repeats every five characters, so index 7 uses the same value as index 2 (7 % 5 =
     * 2, giving 99).
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 61;
            case 1:
                return 44;
            case 2:
                return 99;
            case 3:
                return 87;
            default:
                return 83;
        }
    }


    /**
     * Applies padding to the provided Drawable.
     */
    public Drawable applyPadding(Drawable drawable) {
        return insetDrawable(drawable);
    }

    private Drawable insetDrawable(Drawable drawable) {
        if (padding == null) {
            return drawable;
        } else {
            return new InsetDrawable(drawable, padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    /**
     * Writes the four sides as integers into a nested object stored under one key. With no
     * padding, the given json is left untouched.
     */
    private void writePadding(JSONObject json) throws JSONException {
        if (padding == null) {
            return;
        }

        final JSONObject paddingObject = new JSONObject();
        paddingObject.put(STRINGS[6], padding.left);
        paddingObject.put(STRINGS[9], padding.right);
        paddingObject.put(STRINGS[10], padding.top);
        paddingObject.put(STRINGS[7], padding.bottom);

        json.put(STRINGS[8], paddingObject);
    }

    public void toJson(JSONObject json) throws JSONException {
        writePadding(json);
    }

    private static Rect readPadding(JSONObject json) throws JSONException {
        // An absent key yields null, which the constructor keeps as "no padding".
        if (!json.has(STRINGS[0])) {
            return null;
        }

        // getJSONObject and the getInt calls below throw JSONException if the nested object or any
        // side is missing or has the wrong type.
        final JSONObject paddingObject = json.getJSONObject(STRINGS[4]);

        Rect padding = new Rect();
        padding.left = paddingObject.getInt(STRINGS[5]);
        padding.right = paddingObject.getInt(STRINGS[1]);
        padding.top = paddingObject.getInt(STRINGS[2]);
        padding.bottom = paddingObject.getInt(STRINGS[3]);

        return padding;
    }

    /**
     * Parses padding information from the provided json object.
     */
    public static DrawablePadding fromJson(JSONObject json) throws JSONException {
        return new DrawablePadding(readPadding(json));
    }

    public static DrawablePadding fromDrawable(Drawable drawable) {
        Rect padding;
        // Only an InsetDrawable is inspected, and its getPadding fills the rectangle. Any other
        // drawable yields no padding.
        if (drawable instanceof InsetDrawable) {
            InsetDrawable inset = (InsetDrawable) drawable;
            padding = new Rect();
            inset.getPadding(padding);
        } else {
            padding = null;
        }

        return new DrawablePadding(padding);
    }

    /**
     * Returns the inner drawable of an InsetDrawable, so callers can get back what applyPadding
     * wrapped. Other drawables are returned as they are.
     */
    public static Drawable unwrapInset(Drawable drawable) {
        if (drawable instanceof InsetDrawable) {
            InsetDrawable insetDrawable = (InsetDrawable) drawable;
            return insetDrawable.getDrawable();
        }
        return drawable;
    }
}
