/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.CheckBox), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Graphics;

import org.kalmeo.kuix.util.Insets;

/** A box in front of its children; FIRE toggles it and runs onSelect or onUnselect. */
public class CheckBox extends FocusableWidget {

    private boolean selected;
    private String onSelect;
    private String onUnselect;

    public CheckBox() {
        super("checkbox");
    }

    /** Sets the state without running an action. */
    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    public void setOnSelect(String onSelect) {
        this.onSelect = onSelect;
    }

    public void setOnUnselect(String onUnselect) {
        this.onUnselect = onUnselect;
    }

    public boolean processActionEvent() {
        setSelected(!selected);
        fireAction(selected ? onSelect : onUnselect);
        return true;
    }

    Insets defaultPadding() {
        return new Insets(1, 2, 1, getFont().getHeight() + 2);
    }

    void paintContent(Graphics g, int fg) {
        paintMark(g, fg, this, selected, false);
    }

    /** The box (or circle for radio buttons) in the left padding. */
    static void paintMark(Graphics g, int fg, Widget w, boolean on, boolean round) {
        int size = w.getFont().getHeight() - 4;
        int mx = w.getMargin().left + 2;
        int my = w.getMargin().top + (w.height - w.getMargin().top - w.getMargin().bottom - size) / 2;
        g.setColor(fg);
        if (round) {
            g.drawArc(mx, my, size, size, 0, 360);
            if (on) {
                g.fillArc(mx + 2, my + 2, size - 3, size - 3, 0, 360);
            }
        } else {
            g.drawRect(mx, my, size, size);
            if (on) {
                g.fillRect(mx + 2, my + 2, size - 3, size - 3);
            }
        }
    }
}
