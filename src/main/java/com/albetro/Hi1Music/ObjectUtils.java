/*
 * Null-tolerant equality as a static helper that cannot be instantiated.
 */
package com.albetro.Hi1Music;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Two nulls are equal; otherwise a.equals(b).
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
