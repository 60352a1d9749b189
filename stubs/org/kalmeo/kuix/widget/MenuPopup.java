/*
 * Stand-in for the Kuix UI toolkit (the popup list of a Menu, returned by Menu.getPopup()),
 * written from the app's callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Graphics;

import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.focus.FocusManager;

/**
 * A list of MenuItems drawn over the screen above the soft-key bar, on the side of its menu.
 * UP/DOWN move, FIRE or the left soft key picks the focused item (the list closes first), the
 * right soft key closes the list.
 */
public class MenuPopup extends Widget {

    private final FocusManager focusManager = new FocusManager(this);
    private final boolean rightSide;

    MenuPopup(Menu owner) {
        this(owner != null && owner.parent != null && owner.parent.getLastChild() == owner);
    }

    MenuPopup(boolean rightSide) {
        super("menupopup");
        this.rightSide = rightSide;
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    boolean isScrollContainer() {
        return true;
    }

    boolean processKeyEvent(byte type, int key) {
        if (type == KuixCanvas.KEY_RELEASED_EVENT) {
            return true;
        }
        if (key == KuixCanvas.KUIX_KEY_UP || key == KuixCanvas.KUIX_KEY_DOWN) {
            navigate(focusManager, key == KuixCanvas.KUIX_KEY_UP ? -1 : 1, true);
        } else if (type == KuixCanvas.KEY_PRESSED_EVENT) {
            if (key == KuixCanvas.KUIX_KEY_FIRE || key == KuixCanvas.KUIX_KEY_SOFT_LEFT) {
                Widget item;
                synchronized (LOCK) {
                    focusManager.validate();
                    item = focusManager.getFocusedWidget();
                }
                close();
                if (item != null) {
                    item.processActionEvent();
                }
            } else if (key == KuixCanvas.KUIX_KEY_SOFT_RIGHT) {
                close();
            }
        }
        return true;
    }

    void close() {
        Desktop desktop = Desktop.of(this);
        if (desktop != null) {
            desktop.removePopup(this);
        }
    }

    /** Places the list over the screen, its bottom at the given line. */
    void layoutPopup(int screenWidth, int bottom) {
        int w = Math.min(screenWidth - 8, Math.max(screenWidth / 2, getPrefWidth(screenWidth - 8)));
        int natural = getPrefHeight(w);
        int h = Math.min(natural, bottom - 4);
        int[] pad = { getMargin().top + getPadding().top, getMargin().bottom + getPadding().bottom };
        layout(rightSide ? screenWidth - w - 2 : 2, bottom - h, w, h);
        contentHeight = natural - pad[0] - pad[1];
        viewTop = pad[0];
        viewHeight = h - pad[0] - pad[1];
        clampScroll();
    }

    void layoutContent(int cx, int cy, int cw, int ch) {
        stack(shownChildren(), cx, cy, cw, -1, true);
    }

    void paint(Graphics g, int fg) {
        g.setColor(getColor("background-color", 0xFFFFFF));
        g.fillRect(x, y, width, height);
        g.setColor(getColor("border-color", 0x000000));
        g.drawRect(x, y, width - 1, height - 1);
        g.translate(x, y);
        try {
            paintScrolled(g, getColor("color", fg), 0, width, true);
        } finally {
            g.translate(-x, -y);
        }
    }
}
