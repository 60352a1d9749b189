/*
 * Static helpers that replace substrings, pad to a width, join a Vector forwards or backwards,
 * split on one character, search, truncate and strip a package prefix from a class name; none of
 * them keeps state.
 */
package se.jalrizo.mobile.util;

import java.util.Enumeration;
import java.util.Vector;

public class StringUtil {

    /**
     * Each match is replaced and the search resumes after it, so the inserted text is never
     * rescanned, e.g. replace("a.b.c", ".", "/") gives "a/b/c".
     */
    public static String replace(final String str, final String specifier, final String replacement) {
        final StringBuffer buf = new StringBuffer();
        int idx = str.indexOf(specifier);
        int limit = 0;
        final int sl = specifier.length();

        while (idx != -1) {
            buf.append(str.substring(limit, idx)).append(replacement);
            limit = idx + sl;
            idx = str.indexOf(specifier, limit);
        }
        buf.append(str.substring(limit, str.length()));
        return buf.toString();
    }

    /**
     * The absolute value of pad is the target width, and a negative pad pads on the left, e.g.
     * pad("7", -3, "0") gives "007"; padWith is added once per missing character, and input at
     * least that wide comes back unchanged.
     */
    public static String pad(final Object _str, int pad, final String padWith) {
        String _pad = new String();
        int len = Math.abs(pad);

        len = len - _str.toString().length();
        if (len < 1) {
            return _str.toString();
        }

        for (int i = 0; i < len; i++) {
            _pad = _pad + padWith;
        }

        return pad < 0 ? _pad + _str : _str + _pad;
    }

    /**
     * The first element is appended even if null, while later nulls are dropped together with
     * their divider, e.g. [a, null, b] with "," gives "a,b"; the inner loop drains the
     * enumeration, so the outer loop runs at most once.
     */
    public static String join(final Vector v, final String divider) {
        final StringBuffer s = new StringBuffer();
        final Enumeration e = v.elements();

        while (e.hasMoreElements()) {
            // first element
            s.append(e.nextElement());
            // middle elements with divider in between
            while (e.hasMoreElements()) {
                final Object o = e.nextElement();

                // skip nulls
                if (o != null) {
                    s.append(divider);
                    s.append(o);
                }
            }
        }

        return s.toString();
    }

    /**
     * Runs from the last index down to 0, so [a, b, c] with "-" gives "c-b-a"; unlike join, null
     * elements are not skipped.
     */
    public static String joinReverse(final Vector v, final String divider) {
        final StringBuffer s = new StringBuffer();
        final int size = v.size();
        int i = size - 1;

        if (i >= 0) {
            // first element
            s.append(v.elementAt(i--));
            // middle elements with divider in between
            while (i >= 0) {
                s.append(divider);
                s.append(v.elementAt(i--));
            }
        }

        return s.toString();
    }

    public static String[] split(final String listValueString, final char identifier) {
        final String temp = listValueString.trim();

        if (temp.length() == 0) {
            return new String[0];
        }

        // 1. set n = to one greater then the number of identifier in listValueString

        final int length = temp.length();
        int nextLastIdentifier = 0;
        int lastIdentifier = 0;
        int n = 1;

        for (int i = 0; i < length; i++) {
            // A separator in the last position is not counted, so "a, b," gives n = 2 and no empty
            // trailing element, while leading or doubled separators do yield empty strings.
            if (identifier == temp.charAt(i) && i != length - 1) {
                n++;
            }
        }
        final String[] returnStringArray = new String[n];

        // 2. Create correct substrings and assign them to elements in returnStringArray.
        int arrPosition = 0;

        for (int i = 0; i < length; i++) {
            if (identifier == temp.charAt(i)) {
                lastIdentifier = i;
                returnStringArray[arrPosition++] =
                    temp.substring(nextLastIdentifier, lastIdentifier).trim();
                nextLastIdentifier = lastIdentifier + 1;
            }
        }

        // 3. set last element.
        if (identifier != temp.charAt(length - 1)) {
            // Unlike the inner pieces, the last piece is not trimmed on its own, so any spaces
            // after the final separator stay.
            returnStringArray[arrPosition++] = temp.substring(nextLastIdentifier, length);
        }

        return returnStringArray;
    }

    /**
     * Only container is lowercased, so contained must already be lowercase to match regardless of
     * case; a null container gives false.
     */
    public static boolean contains(final String container, final String contained) {
        return container != null && container.toLowerCase().indexOf(contained) != -1;
    }

    public static String limit(final String s, final int length) {
        return s.substring(0, Math.min(s.length(), length));
    }

    /**
     * With no dot lastIndexOf gives -1 and the whole name is returned; "java.lang.String" gives
     * "String".
     */
    public static String getClassName(final String fqName) {
        return fqName.substring(fqName.lastIndexOf('.') + 1);
    }

    public static String getClassName(final Class c) {
        return getClassName(c.getName());
    }

}
