/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.RadioGroup), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

/**
 * Holds RadioButtons, one of them selected. A user selection runs onChange; setValue does not. A
 * value set before the matching button is added selects that button when it is added.
 */
public class RadioGroup extends Widget {

    private RadioButton selected;
    private String value;
    private String onChange;

    public RadioGroup() {
        super("radiogroup");
    }

    public void setOnChange(String onChange) {
        this.onChange = onChange;
    }

    public Widget add(Widget widget) {
        super.add(widget);
        if (selected == null && value != null && widget instanceof RadioButton
                && value.equals(((RadioButton) widget).getValue())) {
            selected = (RadioButton) widget;
        }
        return this;
    }

    /** Selects the button with this value, without running onChange. */
    public void setValue(String value) {
        this.value = value;
        for (Widget w = getChild(); w != null; w = w.next) {
            if (w instanceof RadioButton && value != null && value.equals(((RadioButton) w).getValue())) {
                selected = (RadioButton) w;
                break;
            }
        }
        repaint();
    }

    /** The value of the selected button, or null. */
    public String getValue() {
        RadioButton rb = getSelectedRadioButton();
        return rb == null ? null : rb.getValue();
    }

    public RadioButton getSelectedRadioButton() {
        return selected != null && selected.parent == this ? selected : null;
    }

    void select(RadioButton button, boolean runAction) {
        boolean changed = button != getSelectedRadioButton();
        selected = button;
        value = button.getValue();
        invalidate();
        if (changed && runAction) {
            fireAction(onChange);
        }
    }
}
