/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.util.Insets), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.util;

/** Space around a widget's content, in pixels, in CSS order: top, right, bottom, left. */
public class Insets {

    public int top;
    public int right;
    public int bottom;
    public int left;

    public Insets(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }
}
