/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Screen), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Graphics;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.focus.FocusManager;

/**
 * A page: a top bar, the content (the screen's children, scrolled as a whole when it is too tall)
 * and a bottom bar with two soft-key menus. Keys: shortcuts first (those of the focused widget and
 * its ancestors, the screen's, then those in the top bar), then the soft keys, FIRE on the focused
 * widget, UP/DOWN for focus and scrolling, LEFT/RIGHT for tabs.
 */
public class Screen extends Widget {

    private final Widget topBar = new Widget("topbar");
    private final Widget bottomBar = new Widget("bottombar");
    private final Menu firstMenu = new Menu();
    private final Menu secondMenu = new Menu();
    private final FocusManager focusManager = new FocusManager(this);

    public Screen() {
        super("screen");
        topBar.parent = this;
        bottomBar.parent = this;
        bottomBar.parseAuthorStyle("layout: borderlayout");
        firstMenu.parseAuthorStyle("layout-data: bld(west)");
        secondMenu.parseAuthorStyle("layout-data: bld(east)");
        firstMenu.setVisible(false);
        secondMenu.setVisible(false);
        bottomBar.add(firstMenu);
        bottomBar.add(secondMenu);
    }

    public Widget getTopBar() {
        return topBar;
    }

    public Widget getBottomBar() {
        return bottomBar;
    }

    /** The left soft-key menu. */
    public Menu getFirstMenu() {
        return firstMenu;
    }

    /** The right soft-key menu. */
    public Menu getSecondMenu() {
        return secondMenu;
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    /** Shows this screen on the desktop. */
    public void setCurrent() {
        KuixCanvas canvas = Kuix.getCanvas();
        if (canvas != null) {
            canvas.getDesktop().setCurrentScreen(this);
        }
    }

    /** Adds "key=action|..." shortcuts of a key event type to those already set. */
    public void addShortcuts(String shortcuts, byte type) {
        synchronized (LOCK) {
            addShortcutDefinitions(shortcuts, type);
        }
    }

    /** Also finds widgets in the top and bottom bars, the menus and their popups. */
    public Widget getWidget(String id) {
        Widget found = super.getWidget(id);
        if (found == null) {
            found = topBar.getWidget(id);
        }
        if (found == null) {
            found = bottomBar.getWidget(id);
        }
        return found;
    }

    boolean isScrollContainer() {
        return true;
    }

    boolean processKeyEvent(byte type, int key) {
        String action = null;
        Widget focused;
        synchronized (LOCK) {
            focusManager.validate();
            focused = focusManager.getFocusedWidget();
            for (Widget w = focused; w != null && w != this && action == null; w = w.parent) {
                action = w.getShortcutAction(type, key);
            }
            if (action == null) {
                action = getShortcutAction(type, key);
            }
            if (action == null) {
                action = topBar.findShortcutAction(type, key);
            }
        }
        if (action != null) {
            fireAction(action);
            return true;
        }
        boolean pressed = type == KuixCanvas.KEY_PRESSED_EVENT;
        if (type == KuixCanvas.KEY_RELEASED_EVENT) {
            return false;
        }
        switch (key) {
        case KuixCanvas.KUIX_KEY_SOFT_LEFT:
            if (pressed) {
                firstMenu.trigger();
            }
            return true;
        case KuixCanvas.KUIX_KEY_SOFT_RIGHT:
            if (pressed) {
                secondMenu.trigger();
            }
            return true;
        case KuixCanvas.KUIX_KEY_FIRE:
            if (pressed && focused != null) {
                focused.processActionEvent();
            }
            return true;
        case KuixCanvas.KUIX_KEY_UP:
        case KuixCanvas.KUIX_KEY_DOWN:
            navigate(focusManager, key == KuixCanvas.KUIX_KEY_UP ? -1 : 1, false);
            return true;
        case KuixCanvas.KUIX_KEY_LEFT:
        case KuixCanvas.KUIX_KEY_RIGHT:
            if (pressed) {
                TabItem tab = null;
                synchronized (LOCK) {
                    TabFolder folder = findTabFolder(focused);
                    if (folder != null) {
                        tab = folder.switchTab(key == KuixCanvas.KUIX_KEY_LEFT ? -1 : 1);
                        focusManager.validate();
                    }
                }
                if (tab != null) {
                    tab.processActionEvent();
                    repaint();
                }
            }
            return true;
        default:
            return false;
        }
    }

    /** The tab folder holding the focused widget, else the first one shown on the screen. */
    private TabFolder findTabFolder(Widget focused) {
        for (Widget w = focused; w != null && w != this; w = w.parent) {
            if (w instanceof TabFolder) {
                return (TabFolder) w;
            }
        }
        return findTabFolderIn(this);
    }

    private static TabFolder findTabFolderIn(Widget widget) {
        for (Widget w = widget.getChild(); w != null; w = w.next) {
            if (w.isVisible() && widget.isChildShown(w)) {
                if (w instanceof TabFolder) {
                    return (TabFolder) w;
                }
                TabFolder found = findTabFolderIn(w);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays out the whole screen on the canvas. */
    void layoutScreen(int w, int h) {
        x = 0;
        y = 0;
        width = w;
        height = h;
        int top = topBar.getPrefHeight(w);
        topBar.layout(0, 0, w, top);
        int bottom = Math.max(bottomBar.getPrefHeight(w), getFont().getHeight() + 2);
        bottomBar.layout(0, h - bottom, w, bottom);
        viewTop = top;
        viewHeight = Math.max(0, h - top - bottom);
        int[] box = contentBox();
        int pad = box[1];
        int padBottom = h - box[1] - box[3];
        contentHeight = arrange(box[0], top + pad, box[2], isElastic() ? viewHeight - pad - padBottom : -1, true)
                + pad + padBottom;
        focusManager.validate();
        Widget focused = focusManager.getFocusedWidget();
        if (focusManager.takeRevealRequest() && focused != null) {
            reveal(focused, this);
        }
        clampScroll();
    }

    void paint(Graphics g, int fg) {
        g.setColor(getColor("background-color", 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        int color = getColor("color", fg);
        paintScrolled(g, color, 0, width, true);
        paintBar(g, topBar, color, 0xDDDDDD);
        paintBar(g, bottomBar, color, 0xDDDDDD);
    }

    private static void paintBar(Graphics g, Widget bar, int fg, int defaultBackground) {
        g.setColor(bar.getColor("background-color", defaultBackground));
        g.fillRect(bar.x, bar.y, bar.width, bar.height);
        bar.paint(g, bar.getColor("color", fg));
    }
}
