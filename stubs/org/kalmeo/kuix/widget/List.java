/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.List), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.widget;

/** A vertical list of items (add(widget, reference, after) inserts next to a reference item). */
public class List extends Widget {

    public List() {
        super("list");
    }
}
