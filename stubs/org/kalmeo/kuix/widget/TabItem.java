/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.TabItem), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

/** One tab of a TabFolder: a label and the content shown while the tab is current. */
public class TabItem extends Widget {

    private String label;

    public TabItem() {
        super("tabitem");
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    String getLabel() {
        return label;
    }

    /** Called when the user switches to this tab; makes it the current tab. */
    public boolean processActionEvent() {
        if (parent instanceof TabFolder) {
            ((TabFolder) parent).setCurrentTabItem(this);
        }
        return false;
    }
}
