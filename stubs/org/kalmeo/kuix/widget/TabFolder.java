/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.TabFolder), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Tabs: a row of labels and the content of the current tab below. The first tab added is current;
 * LEFT/RIGHT switch tabs and call the new tab's processActionEvent. setCurrentTabItem only
 * switches.
 */
public class TabFolder extends Widget {

    private TabItem current;

    public TabFolder() {
        super("tabfolder");
    }

    public void addTabItem(TabItem item) {
        add(item);
        if (current == null) {
            current = item;
        }
    }

    public void setCurrentTabItem(TabItem item) {
        if (item != null && item.parent == this) {
            synchronized (LOCK) {
                current = item;
                invalidate();
            }
        }
    }

    public TabItem getCurrentTabItem() {
        return current != null && current.parent == this ? current : null;
    }

    public boolean isChildShown(Widget child) {
        return child == getCurrentTabItem();
    }

    /** Makes the tab before (-1) or after (1) the current one current and returns it (null with one tab). */
    TabItem switchTab(int direction) {
        TabItem from = getCurrentTabItem();
        Widget w = from;
        do {
            w = w == null ? getChild() : direction > 0 ? w.next : w.previous;
            if (w == null) {
                w = direction > 0 ? getChild() : getLastChild();
            }
        } while (w != null && w != from && !(w instanceof TabItem && w.isVisible()));
        if (w == null || w == from) {
            return null;
        }
        setCurrentTabItem((TabItem) w);
        return (TabItem) w;
    }

    boolean isElastic() {
        return true;
    }

    private int barHeight() {
        return getFont().getHeight() + 4;
    }

    int getContentHeight(int contentWidth) {
        return barHeight() + arrange(0, 0, contentWidth, -1, false);
    }

    void layoutContent(int cx, int cy, int cw, int ch) {
        int bar = barHeight();
        arrange(cx, cy + bar, cw, ch < 0 ? -1 : Math.max(0, ch - bar), true);
    }

    void paintContent(Graphics g, int fg) {
        int[] box = contentBox();
        Font font = getFont();
        g.setFont(font);
        int bar = barHeight();
        int xx = box[0];
        int currentEnd = 0;
        for (Widget w = getChild(); w != null; w = w.next) {
            String label = w instanceof TabItem ? ((TabItem) w).getLabel() : null;
            xx += font.stringWidth(label == null ? "" : label) + 8;
            if (w == current) {
                currentEnd = xx;
            }
        }
        int shift = Math.max(0, currentEnd - box[2]);
        xx = box[0] - shift;
        for (Widget w = getChild(); w != null; w = w.next) {
            String label = w instanceof TabItem ? ((TabItem) w).getLabel() : null;
            label = label == null ? "" : label;
            int lw = font.stringWidth(label) + 8;
            if (w == current) {
                g.setColor(0x3366CC);
                g.fillRect(xx, box[1], lw - 2, bar - 1);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xD0D0D0);
                g.fillRect(xx, box[1] + 1, lw - 2, bar - 2);
                g.setColor(fg);
            }
            g.drawString(label, xx + 3, box[1] + 2, Graphics.TOP | Graphics.LEFT);
            xx += lw;
        }
        g.setColor(0x3366CC);
        g.drawLine(box[0], box[1] + bar - 1, box[0] + box[2], box[1] + bar - 1);
    }
}
