package se.jalrizo.mobile.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A namespace-less XML pull reader on kXML2. Every parse error comes out as an IOException, so
 * the callers' IOException handling covers malformed messages too.
 */
public class XmlReader extends KXmlParser {

    public XmlReader(final Reader reader) throws IOException {
        try {
            setInput(reader);
        } catch (final XmlPullParserException e) {
            // Only the message is carried over; the parser exception is not kept as a cause.
            throw new IOException(e.getMessage());
        }
    }

    public int next() throws IOException {
        try {
            return super.next();
        } catch (final XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    public int nextTag() throws IOException {
        try {
            return super.nextTag();
        } catch (final XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void require(final int type, final String name) throws IOException {
        try {
            // The namespace is null, so only the event type and the element name are checked.
            super.require(type, null, name);
        } catch (final XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** On a start tag: returns the element's text ("" when it has none) and stops on its end tag. */
    public String readText() throws IOException {
        try {
            return nextText();
        } catch (final XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** On a start tag: skips the whole element and stops on its end tag. */
    public void skipTag() throws IOException {
        try {
            skipSubTree();
        } catch (final XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * On a start tag: writes up to count characters of the element's text to os as bytes. The
     * reader is left on the text, so the caller's next() reaches the end tag.
     */
    public void readBytes(final OutputStream os, final int count) throws IOException {
        // For an empty element next() gives the end tag: nothing is written, and the reader is
        // already on that end tag.
        if (next() == TEXT) {
            final String text = getText();
            // Writes at most count characters, fewer when the text is shorter. write(int) keeps
            // only the low 8 bits, so a character above 255 loses its high byte.
            final int n = Math.min(count, text.length());
            for (int i = 0; i < n; i++) {
                os.write(text.charAt(i));
            }
        }
    }
}
