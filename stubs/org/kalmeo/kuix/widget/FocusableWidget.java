/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.FocusableWidget), written from the
 * app's callers only.
 */
package org.kalmeo.kuix.widget;

import org.kalmeo.kuix.core.focus.FocusManager;
import org.kalmeo.kuix.util.Insets;

/** A widget the user can move the focus to with UP/DOWN; FIRE calls processActionEvent. */
public class FocusableWidget extends Widget {

    private static final Insets FOCUS_PADDING = new Insets(1, 2, 1, 2);

    private boolean enabled = true;
    private String onFocus;

    public FocusableWidget(String tag) {
        super(tag);
    }

    /** A disabled widget is shown but cannot get focus. */
    public void setEnabled(boolean enabled) {
        synchronized (LOCK) {
            this.enabled = enabled;
            clearCachedStyle(false);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFocusable() {
        return enabled && isVisible();
    }

    public boolean isFocused() {
        FocusManager manager = getFocusManager();
        return manager != null && manager.getFocusedWidget() == this;
    }

    /** The action run when the widget gains focus. */
    public void setOnFocus(String onFocus) {
        this.onFocus = onFocus;
    }

    public String getOnFocus() {
        return onFocus;
    }

    Insets defaultPadding() {
        return FOCUS_PADDING;
    }
}
