/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Button), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.widget;

/** A focusable widget whose onAction runs on FIRE. */
public class Button extends FocusableWidget {

    private String onAction;

    public Button() {
        super("button");
    }

    public void setOnAction(String onAction) {
        this.onAction = onAction;
    }

    public boolean processActionEvent() {
        fireAction(onAction);
        return true;
    }
}
