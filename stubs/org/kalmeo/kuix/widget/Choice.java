/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Choice), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.util.Insets;

/**
 * Shows the selected button of its RadioGroup; FIRE opens a list of the group's buttons, and
 * picking one selects it (running the group's onChange when the selection changed).
 */
public class Choice extends FocusableWidget {

    private static final Insets FIELD_PADDING = new Insets(2, 2, 2, 2);

    private final RadioGroup radioGroup = new RadioGroup();

    public Choice() {
        super("choice");
        add(radioGroup);
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    public boolean isChildShown(Widget child) {
        return false;
    }

    public boolean processActionEvent() {
        KuixCanvas canvas = Kuix.getCanvas();
        if (canvas == null || !isEnabled()) {
            return false;
        }
        MenuPopup list = new MenuPopup(false);
        MenuItem current = null;
        for (Widget w = radioGroup.getChild(); w != null; w = w.next) {
            if (w instanceof RadioButton) {
                final RadioButton button = (RadioButton) w;
                MenuItem item = new MenuItem() {
                    public boolean processActionEvent() {
                        radioGroup.select(button, true);
                        return true;
                    }
                };
                String label = button.getLabelText();
                item.add(new Text().setText(label == null ? button.getValue() : label));
                list.add(item);
                if (button == radioGroup.getSelectedRadioButton()) {
                    current = item;
                }
            }
        }
        if (list.getChild() != null) {
            canvas.getDesktop().showPopup(list);
            if (current != null) {
                current.requestFocus();
            }
        }
        return true;
    }

    Insets defaultPadding() {
        return FIELD_PADDING;
    }

    int getContentWidth(int maxWidth) {
        return maxWidth;
    }

    int getContentHeight(int contentWidth) {
        return getFont().getHeight();
    }

    void paintContent(Graphics g, int fg) {
        int[] box = contentBox();
        Font font = getFont();
        RadioButton rb = radioGroup.getSelectedRadioButton();
        String label = rb == null ? "" : rb.getLabelText() == null ? rb.getValue() : rb.getLabelText();
        g.setColor(isEnabled() ? fg : 0x808080);
        drawLine(g, font, label, box[0], box[1], box[2] - 10, null);
        int ax = box[0] + box[2] - 7;
        int ay = box[1] + font.getHeight() / 2 - 2;
        g.fillTriangle(ax, ay, ax + 6, ay, ax + 3, ay + 4);
        Insets m = getMargin();
        g.setColor(0x808080);
        g.drawRect(m.left, m.top, width - m.left - m.right - 1, height - m.top - m.bottom - 1);
    }
}
