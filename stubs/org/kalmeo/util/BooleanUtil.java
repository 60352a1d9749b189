/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.util.BooleanUtil), written from the app's callers only.
 */
package org.kalmeo.util;

public final class BooleanUtil {

    private BooleanUtil() {
    }

    /** "true" (any case, surrounding blanks ignored) and "1" are true; anything else, null included, is false. */
    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "true".equals(v.toLowerCase()) || "1".equals(v);
    }
}
