/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Menu), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.widget;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;

/**
 * A soft-key menu of a Screen (first = left soft key, second = right). Its children are its label.
 * The soft key runs the menu's onAction when it has one, otherwise it opens the popup list of
 * MenuItems.
 */
public class Menu extends MenuItem {

    private MenuPopup popup;

    public Menu() {
        super("menu");
    }

    /** The popup list of this menu's items. */
    public MenuPopup getPopup() {
        if (popup == null) {
            popup = new MenuPopup(this);
        }
        return popup;
    }

    /** Removes the label and the items of the popup. */
    public void removeAll() {
        super.removeAll();
        if (popup != null) {
            popup.removeAll();
        }
    }

    public Widget getWidget(String id) {
        Widget found = super.getWidget(id);
        if (found == null && popup != null) {
            found = popup.getWidget(id);
        }
        return found;
    }

    /** The soft key of this menu was pressed. */
    void trigger() {
        if (!isVisible()) {
            return;
        }
        if (getOnAction() != null) {
            processActionEvent();
        } else if (popup != null && popup.getChild() != null) {
            KuixCanvas canvas = Kuix.getCanvas();
            if (canvas != null) {
                canvas.getDesktop().showPopup(popup);
            }
        }
    }
}
