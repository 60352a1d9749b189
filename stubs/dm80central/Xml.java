/*
 * Stand-in for the DM80 alarm/visit central (server side of se.jalrizo.mobile.dm80): compact XML
 * writing for its replies and pushes, and DOM helpers for reading the messages the phone sends.
 */
package dm80central;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes XML with no whitespace between elements, because the phone's parser steps with next()
 * in places and would stop on a whitespace text node.
 */
public class Xml {

    private final StringBuilder sb = new StringBuilder();

    private final List<String> open = new ArrayList<String>();

    public Xml open(String tag) {
        open.add(tag);
        sb.append('<').append(tag).append('>');
        return this;
    }

    public Xml close() {
        String tag = open.remove(open.size() - 1);
        sb.append("</").append(tag).append('>');
        return this;
    }

    /** An element with escaped text; null text gives an empty element. */
    public Xml tag(String tag, String text) {
        sb.append('<').append(tag).append('>');
        if (text != null) {
            escape(text);
        }
        sb.append("</").append(tag).append('>');
        return this;
    }

    /** Leaves the element out when the text is null or empty. */
    public Xml optional(String tag, String text) {
        if (text != null && text.length() > 0) {
            tag(tag, text);
        }
        return this;
    }

    private void escape(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else {
                sb.append(c);
            }
        }
    }

    public String toString() {
        return sb.toString();
    }

    /**
     * Parses what the phone sent. Its XmlWriter escapes '&', '<' and '>'; a bare '&' is still
     * turned into "&amp;" first.
     */
    public static Element parse(String xml) throws Exception {
        String fixed = xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Built at once: a post is read by its link's thread and a test's at the same time.
        f.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(fixed.getBytes("UTF-8")));
        return doc.getDocumentElement();
    }

    public static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        if (e == null) {
            return list;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    public static Element child(Element e, String name) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** Text of the named child, or null when the child is missing. */
    public static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    /** Serialises an element back to compact text, for the journal. */
    public static String toText(Element e) {
        Xml x = new Xml();
        write(x, e);
        return x.toString();
    }

    private static void write(Xml x, Element e) {
        List<Element> kids = children(e);
        if (kids.isEmpty()) {
            x.tag(e.getTagName(), e.getTextContent());
        } else {
            x.open(e.getTagName());
            for (Element k : kids) {
                write(x, k);
            }
            x.close();
        }
    }
}
