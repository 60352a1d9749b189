/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Desktop), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * What the canvas shows: the current screen and, over it, the popups (popup boxes and open menu
 * lists) in the order they were shown. Popups are modal: keys go to the top one.
 */
public class Desktop extends Widget {

    private static final Timer TIMER = new Timer();

    private Screen currentScreen;
    private final Vector popups = new Vector();

    public Desktop() {
        super("desktop");
    }

    static Desktop of(Widget widget) {
        KuixCanvas canvas = Kuix.getCanvas();
        return canvas == null ? null : canvas.getDesktop();
    }

    public Screen getCurrentScreen() {
        return currentScreen;
    }

    /** Toolkit internal: makes the screen the shown one; open menu lists are closed. */
    public void setCurrentScreen(Screen screen) {
        synchronized (LOCK) {
            for (int i = popups.size() - 1; i >= 0; i--) {
                if (popups.elementAt(i) instanceof MenuPopup) {
                    popups.removeElementAt(i);
                }
            }
            currentScreen = screen;
            if (screen != null) {
                screen.getFocusManager().validate();
            }
        }
        repaint();
    }

    /** Shows the popup box over the screen; one with a duration removes itself when it runs out. */
    public void addPopup(final PopupBox popup) {
        synchronized (LOCK) {
            if (popups.contains(popup)) {
                return;
            }
            popups.addElement(popup);
            popup.getFocusManager().validate();
            if (popup.duration > 0) {
                TimerTask timeout = new TimerTask() {
                    public void run() {
                        Worker.instance.pushTask(new WorkerTask() {
                            public boolean run() {
                                popup.remove();
                                return true;
                            }
                        });
                    }
                };
                popup.setTimeout(timeout);
                TIMER.schedule(timeout, popup.duration + 20);
            }
        }
        repaint();
    }

    /** Toolkit internal: shows a menu or choice list. */
    public void showPopup(Widget popup) {
        synchronized (LOCK) {
            if (!popups.contains(popup)) {
                popups.addElement(popup);
                popup.scrollY = 0;
                popup.getFocusManager().validate();
            }
        }
        repaint();
    }

    /** Toolkit internal: takes a popup off; returns false when it was not shown. */
    boolean removePopup(Widget popup) {
        boolean removed;
        synchronized (LOCK) {
            removed = popups.removeElement(popup);
        }
        repaint();
        return removed;
    }

    /** Toolkit internal: hands a key event to the top popup, else to the current screen. */
    public boolean processKeyEvent(byte type, int key) {
        Widget top = null;
        Screen screen;
        synchronized (LOCK) {
            if (!popups.isEmpty()) {
                top = (Widget) popups.lastElement();
            }
            screen = currentScreen;
        }
        if (top instanceof PopupBox) {
            return ((PopupBox) top).processKeyEvent(type, key);
        }
        if (top instanceof MenuPopup) {
            return ((MenuPopup) top).processKeyEvent(type, key);
        }
        return screen != null && screen.processKeyEvent(type, key);
    }

    /** Toolkit internal: lays out and paints the screen and the popups. */
    public void paintDesktop(Graphics g, int w, int h) {
        synchronized (LOCK) {
            width = w;
            height = h;
            int fg = getColor("color", 0x000000);
            if (currentScreen != null) {
                currentScreen.layoutScreen(w, h);
                currentScreen.paint(g, fg);
            } else {
                g.setColor(getColor("background-color", 0xFFFFFF));
                g.fillRect(0, 0, w, h);
            }
            int menuBottom = h - (currentScreen == null ? 0 : currentScreen.getBottomBar().height);
            for (int i = 0; i < popups.size(); i++) {
                Widget popup = (Widget) popups.elementAt(i);
                if (popup instanceof PopupBox) {
                    ((PopupBox) popup).layoutPopup(w, h);
                } else if (popup instanceof MenuPopup) {
                    ((MenuPopup) popup).layoutPopup(w, menuBottom);
                }
                if (popup.getFocusManager().takeRevealRequest() && popup.getFocusManager().getFocusedWidget() != null) {
                    reveal(popup.getFocusManager().getFocusedWidget(), popup);
                }
                popup.paint(g, fg);
            }
        }
    }
}
