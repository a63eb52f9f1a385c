/*
 * Converts between priority constants and the integers 0, 1 and 2. A static block fills
 * valueByPriority by hand and builds priorityByValue from it, so both directions always hold the
 * same three pairs, and the two lookups throw rather than return null for anything else.
 */
package app.priority;

import J0.e0_2;

import android.util.SparseArray;

import h0.c_2;

import java.util.HashMap;
import java.util.Set;

/**
 * Maps between protocol integers and typed priority constants.
 */
public abstract class PriorityMapping {
    public static final SparseArray priorityByValue = new SparseArray<>();
    // Single source of truth for the protocol integer <-> typed priority
    // mapping. The reverse lookup is derived from this map.
    public static final HashMap valueByPriority = new HashMap<>();

    static {
        valueByPriority.put(c_2.DEFAULT, 0);
        valueByPriority.put(c_2.VERY_LOW, 1);
        valueByPriority.put(c_2.HIGHEST, 2);
        // SparseArray.append accepts keys in any order, so the HashMap's iteration order does not
        // affect the result.
        for (c_2 priority : (Set<c_2>) valueByPriority.keySet()) {
            priorityByValue.append((Integer) valueByPriority.get(priority), priority);
        }
    }

    public static int toPriorityValue(c_2 priority) {
        Integer value = (Integer) valueByPriority.get(priority);
        if (value == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return value;
    }

    /**
     * Example: 2 yields HIGHEST, while 3 or -1 finds no key and throws IllegalArgumentException.
     */
    public static c_2 fromPriorityValue(int value) {
        c_2 priority = (c_2) priorityByValue.get(value);
        if (priority == null) {
            throw new IllegalArgumentException(e0_2.w("Unknown Priority for value ", value));
        }
        return priority;
    }
}
