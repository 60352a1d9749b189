/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.ListItem), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

/** A focusable row of a list; its onFocus action tells the page which item is selected. */
public class ListItem extends FocusableWidget {

    public ListItem() {
        super("listitem");
    }
}
