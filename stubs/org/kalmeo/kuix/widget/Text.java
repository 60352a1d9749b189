/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Text), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** One line of text, cut with ".." when it does not fit. */
public class Text extends TextWidget {

    public Text() {
        this("text");
    }

    public Text(String tag) {
        super(tag);
    }

    public Text setText(String text) {
        super.setText(text);
        return this;
    }

    int getContentWidth(int maxWidth) {
        String text = getText();
        return Math.min(maxWidth, text == null ? 0 : getFont().stringWidth(text));
    }

    int getContentHeight(int contentWidth) {
        return getFont().getHeight();
    }

    void paintContent(Graphics g, int fg) {
        int[] box = contentBox();
        Font font = getFont();
        g.setColor(fg);
        drawLine(g, font, getText(), box[0], box[1], box[2], getStyle("align"));
    }
}
