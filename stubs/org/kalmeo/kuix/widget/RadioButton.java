/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.RadioButton), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Graphics;

import org.kalmeo.kuix.util.Insets;

/** One choice of the RadioGroup it is added to; FIRE selects it. */
public class RadioButton extends FocusableWidget {

    private String value;

    public RadioButton() {
        super("radiobutton");
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    RadioGroup getGroup() {
        return parent instanceof RadioGroup ? (RadioGroup) parent : null;
    }

    public boolean processActionEvent() {
        RadioGroup group = getGroup();
        if (group != null) {
            group.select(this, true);
        }
        return true;
    }

    Insets defaultPadding() {
        return new Insets(1, 2, 1, getFont().getHeight() + 2);
    }

    void paintContent(Graphics g, int fg) {
        RadioGroup group = getGroup();
        CheckBox.paintMark(g, fg, this, group != null && group.getSelectedRadioButton() == this, true);
    }
}
