/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.TextArea), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped at word boundaries over as many lines as it needs. A styled text area reads
 * "&lt;br/&gt;" as a line break and leaves out other tags.
 */
public class TextArea extends TextWidget {

    private boolean styled;
    private String linesText;
    private int linesWidth = -1;
    private Vector lines;

    public TextArea() {
        super("textarea");
    }

    public TextArea setText(String text) {
        super.setText(text);
        return this;
    }

    public void setStyled(boolean styled) {
        synchronized (LOCK) {
            this.styled = styled;
            invalidate();
        }
    }

    /** The text with markup resolved: paragraphs separated by '\n'. */
    private String plainText() {
        String text = getText();
        if (text == null || !styled) {
            return text == null ? "" : text;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '<' ? text.indexOf('>', i) : -1;
            if (end > i) {
                String t = text.substring(i + 1, end).trim().toLowerCase();
                if (t.startsWith("br")) {
                    sb.append('\n');
                }
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    Vector getLines(int width) {
        String text = plainText();
        if (lines != null && width == linesWidth && text.equals(linesText)) {
            return lines;
        }
        Font font = getFont();
        Vector result = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end), font, Math.max(width, 1), result);
            start = end + 1;
        }
        lines = result;
        linesWidth = width;
        linesText = text;
        return result;
    }

    private static void wrap(String paragraph, Font font, int width, Vector into) {
        String rest = paragraph;
        while (font.stringWidth(rest) > width) {
            int cut = rest.length();
            while (cut > 1 && font.stringWidth(rest.substring(0, cut)) > width) {
                cut--;
            }
            int space = rest.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            into.addElement(rest.substring(0, cut));
            rest = rest.substring(cut).trim();
        }
        into.addElement(rest);
    }

    int getContentWidth(int maxWidth) {
        Vector all = getLines(Integer.MAX_VALUE / 2);
        Font font = getFont();
        int w = 0;
        for (int i = 0; i < all.size(); i++) {
            w = Math.max(w, font.stringWidth((String) all.elementAt(i)));
        }
        return Math.min(w, maxWidth);
    }

    int getContentHeight(int contentWidth) {
        return getLines(contentWidth).size() * getFont().getHeight();
    }

    void paintContent(Graphics g, int fg) {
        int[] box = contentBox();
        Font font = getFont();
        Vector all = getLines(box[2]);
        g.setColor(fg);
        String align = getStyle("align");
        for (int i = 0; i < all.size(); i++) {
            drawLine(g, font, (String) all.elementAt(i), box[0], box[1] + i * font.getHeight(), box[2], align);
        }
    }
}
