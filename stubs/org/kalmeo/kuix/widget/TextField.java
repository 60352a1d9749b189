/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.TextField), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.util.Insets;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * An editable one-line text. FIRE opens the phone's own text editor (an lcdui TextBox with the
 * field's constraints and maximum size); OK stores the text and runs the onChange action.
 * Programmatic setText runs no action.
 */
public class TextField extends TextWidget {

    private static final Insets FIELD_PADDING = new Insets(2, 2, 2, 2);

    private int constraints;
    private int maxSize = 256;
    private String onChange;

    public TextField() {
        super("textfield");
    }

    public TextField setText(String text) {
        super.setText(text);
        return this;
    }

    /** lcdui TextField constraints (ANY, PHONENUMBER, PASSWORD, NON_PREDICTIVE...). */
    public void setConstraints(int constraints) {
        this.constraints = constraints;
        invalidate();
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setOnChange(String onChange) {
        this.onChange = onChange;
    }

    public boolean isFocusable() {
        return isEnabled() && isVisible();
    }

    Insets defaultPadding() {
        return FIELD_PADDING;
    }

    /** Opens the editor. */
    public boolean processActionEvent() {
        KuixMIDlet midlet = KuixMIDlet.getDefault();
        final Display display = midlet == null ? null : midlet.getDisplay();
        if (display == null || !isEnabled()) {
            return false;
        }
        String text = getText() == null ? "" : getText();
        int size = Math.max(maxSize, text.length());
        TextBox box;
        try {
            box = new TextBox(null, text, size, constraints);
        } catch (IllegalArgumentException e) {
            box = new TextBox(null, "", size, constraints);
        }
        final Command ok = new Command("OK", Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command("Cancel", Command.CANCEL, 2));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, final Displayable d) {
                final boolean accepted = c == ok;
                final String newText = ((TextBox) d).getString();
                Worker.instance.pushTask(new WorkerTask() {
                    public boolean run() {
                        if (accepted) {
                            setText(newText);
                            fireAction(onChange);
                        }
                        return true;
                    }
                });
                display.setCurrent(Kuix.getCanvas());
            }
        });
        display.setCurrent(box);
        return true;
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
        g.setColor(isEnabled() ? fg : 0x808080);
        String text = getText();
        if (text != null && (constraints & javax.microedition.lcdui.TextField.PASSWORD) != 0) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            text = stars.toString();
        }
        drawLine(g, font, text, box[0], box[1], box[2], null);
        g.setColor(0x808080);
        Insets m = getMargin();
        g.drawRect(m.left, m.top, width - m.left - m.right - 1, height - m.top - m.bottom - 1);
    }
}
