/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.PopupBox), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.focus.FocusManager;
import org.kalmeo.kuix.util.Insets;

/**
 * A box over the screen (shown with Desktop.addPopup): a content widget, an optional progress bar
 * (0 to 100000000) and buttons bound to keys. A key matching a button's key flags closes the box
 * and runs the button's action. FIRE goes to a focused widget of the content first (buttons inside
 * the content). A box with a duration removes itself when the time has run out. Whatever removes
 * the box, onRemoved is called.
 */
public class PopupBox extends Widget {

    private static final Insets DEFAULT_PADDING = new Insets(3, 3, 3, 3);

    /** Milliseconds until the box closes itself; -1 for never. */
    protected int duration = -1;

    private final FocusManager focusManager = new FocusManager(this);
    private int progress = -1;
    private String[] labels;
    private int[] keyFlags;
    private String[] actions;
    private String onAction;
    private TimerTask timeout;

    public PopupBox() {
        super("popupbox");
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** A widget, or a text shown in a text area. */
    public void setContent(Object content) {
        Widget widget;
        if (content instanceof Widget) {
            widget = (Widget) content;
        } else if (content != null) {
            TextArea text = new TextArea();
            text.setText(content.toString());
            widget = text;
        } else {
            widget = null;
        }
        removeAll();
        if (widget != null) {
            add(widget);
        }
    }

    /** -1 hides the bar; otherwise 0 to 100000000. */
    public void setProgress(int progress) {
        this.progress = progress;
        repaint();
    }

    /** Parallel arrays (any may be null): button labels, the key flags each answers, the action each runs. */
    public void setButtons(String[] labels, int[] keyFlags, String[] actions) {
        this.labels = labels;
        this.keyFlags = keyFlags;
        this.actions = actions;
        invalidate();
    }

    public void setOnAction(String onAction) {
        this.onAction = onAction;
    }

    /** Runs the box's onAction. */
    public boolean processActionEvent() {
        fireAction(onAction);
        return onAction != null;
    }

    /** Takes the box off the desktop (nothing happens when it is not shown). */
    public void remove() {
        Desktop desktop = Desktop.of(this);
        if (desktop != null && desktop.removePopup(this)) {
            onRemoved(desktop);
        } else {
            super.remove();
        }
    }

    /** Called after the box was taken off; stops the timeout. */
    protected void onRemoved(Widget parent) {
        cleanUp();
    }

    /** Stops the timeout. */
    protected void cleanUp() {
        TimerTask t = timeout;
        timeout = null;
        if (t != null) {
            t.cancel();
        }
    }

    void setTimeout(TimerTask timeout) {
        this.timeout = timeout;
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
        if (type == KuixCanvas.KEY_PRESSED_EVENT) {
            Widget focused;
            synchronized (LOCK) {
                focusManager.validate();
                focused = focusManager.getFocusedWidget();
            }
            if (key == KuixCanvas.KUIX_KEY_FIRE && focused != null) {
                focused.processActionEvent();
                return true;
            }
            for (int i = 0; keyFlags != null && i < keyFlags.length; i++) {
                if ((keyFlags[i] & key) != 0) {
                    remove();
                    if (actions != null && i < actions.length) {
                        fireAction(actions[i]);
                    }
                    return true;
                }
            }
        }
        if (key == KuixCanvas.KUIX_KEY_UP || key == KuixCanvas.KUIX_KEY_DOWN) {
            navigate(focusManager, key == KuixCanvas.KUIX_KEY_UP ? -1 : 1, false);
        }
        return true;
    }

    private int buttonBarHeight() {
        return labels == null || labels.length == 0 ? 0 : getFont().getHeight() + 4;
    }

    private int progressHeight() {
        return progress < 0 ? 0 : 10;
    }

    /** Centres the box on the canvas, as tall as its content needs and the canvas allows. */
    void layoutPopup(int screenWidth, int screenHeight) {
        int w = screenWidth - 12;
        int[] box;
        int extra = buttonBarHeight() + progressHeight();
        int natural = getPrefHeight(w) + extra;
        int h = Math.min(natural, screenHeight - 12);
        layout((screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
        box = contentBox();
        viewTop = box[1];
        viewHeight = Math.max(0, box[3] - extra);
        clampScroll();
    }

    void layoutContent(int cx, int cy, int cw, int ch) {
        contentHeight = stack(shownChildren(), cx, cy, cw, -1, true);
    }

    Insets defaultPadding() {
        return DEFAULT_PADDING;
    }

    void paint(Graphics g, int fg) {
        g.translate(x, y);
        try {
            g.setColor(getColor("background-color", 0xFFFFEE));
            g.fillRect(0, 0, width, height);
            g.setColor(getColor("border-color", 0x000000));
            g.drawRect(0, 0, width - 1, height - 1);
            int color = getColor("color", fg);
            int[] box = contentBox();
            paintScrolled(g, color, box[0], box[2], true);
            int yy = viewTop + viewHeight;
            if (progress >= 0) {
                g.setColor(color);
                g.drawRect(box[0], yy + 2, box[2] - 1, 6);
                long filled = (long) (box[2] - 2) * Math.min(progress, 100000000) / 100000000L;
                g.fillRect(box[0] + 1, yy + 3, (int) filled, 5);
                yy += progressHeight();
            }
            if (buttonBarHeight() > 0) {
                Font font = getFont();
                g.setColor(0xDDDDDD);
                g.fillRect(1, yy, width - 2, buttonBarHeight());
                g.setColor(color);
                for (int i = 0; i < labels.length; i++) {
                    int flags = keyFlags != null && i < keyFlags.length ? keyFlags[i] : 0;
                    String align = (flags & KuixCanvas.KUIX_KEY_SOFT_LEFT) != 0 ? "left"
                            : (flags & KuixCanvas.KUIX_KEY_SOFT_RIGHT) != 0 ? "right" : "center";
                    drawLine(g, font, labels[i], box[0], yy + 2, box[2], align);
                }
            }
        } finally {
            g.translate(-x, -y);
        }
    }
}
