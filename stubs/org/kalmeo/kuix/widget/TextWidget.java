/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.TextWidget), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Font;

import org.kalmeo.kuix.util.Insets;

/** A widget showing a text. Not focusable itself (TextField is). */
public class TextWidget extends FocusableWidget {

    private static final Insets NO_PADDING = new Insets(0, 0, 0, 0);
    private static int defaultFontSize;
    private static Font defaultFont;

    private String text;

    public TextWidget(String tag) {
        super(tag);
    }

    /** 0 is the medium font; a size of 8 or less the small one. */
    public static void setDefaultFontSize(int size) {
        defaultFontSize = size;
        defaultFont = null;
    }

    static Font getDefaultFont() {
        if (defaultFont == null) {
            int size = defaultFontSize == 0 ? Font.SIZE_MEDIUM : defaultFontSize <= 8 ? Font.SIZE_SMALL
                    : defaultFontSize >= 16 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        }
        return defaultFont;
    }

    public String getText() {
        return text;
    }

    public TextWidget setText(String text) {
        synchronized (LOCK) {
            this.text = text;
            invalidate();
        }
        return this;
    }

    public boolean isFocusable() {
        return false;
    }

    Insets defaultPadding() {
        return NO_PADDING;
    }

    String getLabelText() {
        return text;
    }
}
