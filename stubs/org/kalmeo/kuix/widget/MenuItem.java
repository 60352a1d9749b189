/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.MenuItem), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

/** An entry of a soft-key menu's popup list; picking it runs its onAction. */
public class MenuItem extends FocusableWidget {

    private String onAction;

    public MenuItem() {
        this("menuitem");
    }

    MenuItem(String tag) {
        super(tag);
    }

    public void setOnAction(String onAction) {
        this.onAction = onAction;
    }

    public String getOnAction() {
        return onAction;
    }

    public boolean processActionEvent() {
        fireAction(onAction);
        return true;
    }
}
