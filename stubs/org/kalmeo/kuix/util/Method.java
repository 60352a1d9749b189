/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.util.Method), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.util;

import java.util.Vector;

/**
 * An action: a name and its String arguments, read from an action string "name" or
 * "name(arg1,arg2,...)". The name is everything before the first '('; the arguments are the text
 * up to the last ')' split at ','. Without parentheses, or with "()", there are no arguments (an
 * empty array, never null).
 */
public class Method {

    private final String name;
    private final String[] arguments;

    public Method(String action) {
        int open = action.indexOf('(');
        if (open < 0) {
            name = action;
            arguments = new String[0];
            return;
        }
        name = action.substring(0, open);
        int close = action.lastIndexOf(')');
        if (close < open) {
            close = action.length();
        }
        String inner = action.substring(open + 1, close);
        Vector parts = new Vector();
        if (inner.length() > 0) {
            int start = 0;
            int comma;
            while ((comma = inner.indexOf(',', start)) >= 0) {
                parts.addElement(inner.substring(start, comma));
                start = comma + 1;
            }
            parts.addElement(inner.substring(start));
        }
        arguments = new String[parts.size()];
        parts.copyInto(arguments);
    }

    public String getName() {
        return name;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
