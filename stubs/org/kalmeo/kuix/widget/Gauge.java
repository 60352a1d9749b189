/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Gauge), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Graphics;

/** A bar filled over value pixels of its width. */
public class Gauge extends Widget {

    private int value;

    public Gauge() {
        super("gauge");
    }

    public void setValue(int value) {
        this.value = value;
        repaint();
    }

    int getContentWidth(int maxWidth) {
        return maxWidth;
    }

    int getContentHeight(int contentWidth) {
        return 8;
    }

    void paintContent(Graphics g, int fg) {
        int[] box = contentBox();
        g.setColor(fg);
        g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
        g.fillRect(box[0], box[1], Math.max(0, Math.min(value, box[2])), box[3]);
    }
}
