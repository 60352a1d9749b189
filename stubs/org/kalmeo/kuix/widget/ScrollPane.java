/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.ScrollPane), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Graphics;

/**
 * Stacks its children at their natural heights inside the height it is given and scrolls them:
 * the focused widget is scrolled into view, and UP/DOWN scroll it where no focusable widget is
 * left. It takes the height its siblings leave over.
 */
public class ScrollPane extends Widget {

    private final Widget scrollBar = new Widget("scrollbar");
    private boolean useMarkers = true;
    private boolean showScrollBar = true;

    public ScrollPane() {
        this("scrollpane");
    }

    public ScrollPane(String tag) {
        super(tag);
    }

    /** Markers: small arrows showing there is more above or below. */
    public void setUseMarkers(boolean useMarkers) {
        this.useMarkers = useMarkers;
    }

    public void setShowScrollBar(boolean showScrollBar) {
        this.showScrollBar = showScrollBar;
    }

    /** The scroll bar; hiding it hides the bar. */
    public Widget getScrollBar() {
        return scrollBar;
    }

    boolean isScrollContainer() {
        return true;
    }

    boolean isElastic() {
        return true;
    }

    void layoutContent(int cx, int cy, int cw, int ch) {
        contentHeight = stack(shownChildren(), cx, cy, cw, -1, true);
        viewTop = cy;
        viewHeight = ch;
        clampScroll();
    }

    void paintChildren(Graphics g, int fg) {
        int[] box = contentBox();
        paintScrolled(g, fg, box[0], box[2], showScrollBar && scrollBar.isVisible());
        if (useMarkers && contentHeight > viewHeight) {
            g.setColor(fg);
            int mx = box[0] + box[2] - 8;
            if (canScroll(-1)) {
                g.fillTriangle(mx, viewTop + 4, mx + 3, viewTop, mx + 6, viewTop + 4);
            }
            if (canScroll(1)) {
                int by = viewTop + viewHeight;
                g.fillTriangle(mx, by - 4, mx + 3, by, mx + 6, by - 4);
            }
        }
    }
}
