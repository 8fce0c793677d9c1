/*
 * A base class that keeps a stack of values derived from config nodes of one class. pushIfMatch
 * pushes the converted node, popIfMatch removes it, and getCurrent reads the innermost value.
 * Pushes and pops must be paired for matching nodes.
 */
package com.apptimize;

import java.util.Stack;

public abstract class StackTracker<V, S> {
    public static int depth = 0;
    private Class<V> valueClass;
    private Stack<S> stack = new Stack<S>();

    protected abstract S convert(V sourceValue);

    public StackTracker(Class<V> valueClass, S initialValue) {
        this.valueClass = valueClass;
        // The initial value sits at the bottom, so getCurrent has a value before any push.
        stack.push(initialValue);
    }

    public void pushIfMatch(ConfigNode newItem) {

        if (valueClass.isInstance(newItem)) {
            V item = valueClass.cast(newItem);
            stack.push(convert(item));
        }
    }

    public S getCurrent() {
        return stack.peek();
    }

    public void popIfMatch(ConfigNode poppedItem) {
        if (valueClass.isInstance(poppedItem)) {
            // An unpaired pop can remove the initial value, after which peek throws
            // EmptyStackException.
            stack.pop();
        }
    }
}
