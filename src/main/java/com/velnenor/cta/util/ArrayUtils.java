/*
 * A single helper that grows a string array by one element and leaves the input unchanged.
 */
package com.velnenor.cta.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayUtils {

    /**
     * Returns a new array holding the elements of cur followed by val. A null cur counts as an
     * empty array. The given array is never changed.
     */
    public static String[] appendString(String[] cur, String val) {
        if (cur == null) {
            return new String[] { val };
        }
        // copyOf fills the new last slot with null, and val then replaces it. For example, {"a"}
        // plus "b" gives {"a", "b"}.
        String[] ret = Arrays.copyOf(cur, cur.length + 1);
        ret[cur.length] = val;
        return ret;
    }
}
