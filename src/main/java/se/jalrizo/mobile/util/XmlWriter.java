/*
 * Builds XML text in a buffer: startTag pushes the name on elementStack and endTag pops it to
 * write the matching close, so tags close in reverse order of opening. The root opened by the
 * constructor stays open until endTag is called for it, since toString returns the buffer as it
 * is.
 */
package se.jalrizo.mobile.util;

import java.util.Vector;

public class XmlWriter {

    private StringBuffer sb = new StringBuffer();
    private Vector elementStack = new Vector();

    public XmlWriter(final String root) {
        startTag(root);
    }

    public XmlWriter startTag(final String name) {
        elementStack.addElement(name);
        sb.append('<').append(name).append('>');
        return this;
    }

    /** Writes the value with &, < and > escaped; null is written as the text null. */
    public XmlWriter addValue(final String value) {
        if (value == null) {
            sb.append(value);
            return this;
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else {
                sb.append(c);
            }
        }
        return this;
    }

    public XmlWriter endTag() {
        // With no tag open, lastElement throws NoSuchElementException.
        final String name = (String) elementStack.lastElement();
        elementStack.removeElementAt(elementStack.size()-1);
        sb.append("</").append(name).append('>');
        return this;
    }

    public XmlWriter addTag(final String tag, final String value) {
        return startTag(tag).addValue(value).endTag();
    }

    /**
     * Writes a self-closing tag without touching elementStack, so it needs no endTag.
     */
    public XmlWriter addEmptyTag(final String tag) {
        sb.append('<').append(tag).append(" />");
        return this;
    }

    public String toString() {
        return sb.toString();
    }

}
