/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.core.Kuix), written from the app's callers
 * only.
 */
package org.kalmeo.kuix.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.kalmeo.kuix.util.Method;
import org.kalmeo.kuix.widget.PopupBox;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.frame.FrameHandler;

/**
 * The toolkit's static entry points: the canvas, the frame stack and its message dispatch, popup
 * boxes and alerts, the message catalogue and the style sheets.
 * <p>
 * Message catalogue: "/messages.properties" (UTF-8 lines "KEY=text", '#' starts a comment), read
 * on first use; initI18nSupport(locale) lays "/messages_&lt;locale&gt;.properties" over it when
 * that file exists. A missing key gives the key itself.
 * <p>
 * Style sheets: rules "selector, selector { property: value; ... }" where a selector is a tag, a
 * ".class", "tag.class", each optionally followed by ":focused".
 */
public final class Kuix {

    /** Alert and popup button key flags (same masks as the canvas key events). */
    private static final int FIRE_OR_RIGHT = KuixCanvas.KUIX_KEY_FIRE | KuixCanvas.KUIX_KEY_SOFT_RIGHT;

    private static FrameHandler frameHandler = new FrameHandler();
    private static KuixCanvas canvas;
    private static boolean initialized;
    private static Hashtable messages;
    private static final Hashtable cssRules = new Hashtable();

    private Kuix() {
    }

    /** The canvas, or null before KuixMIDlet.startApp. */
    public static KuixCanvas getCanvas() {
        return canvas;
    }

    public static FrameHandler getFrameHandler() {
        return frameHandler;
    }

    /** True once the canvas and worker are set up (before initDesktopContent runs). */
    public static boolean isInitialized() {
        return initialized;
    }

    /** A new canvas comes with an empty frame stack (a MIDlet started again in the same VM). */
    static void setCanvas(KuixCanvas kuixCanvas) {
        canvas = kuixCanvas;
        frameHandler = new FrameHandler();
    }

    static void setInitialized(boolean value) {
        initialized = value;
    }

    /**
     * Sends an action to the frames, top frame first, as a user action would.
     * @return true if a frame consumed it
     */
    public static boolean callActionMethod(Method method) {
        return frameHandler.processMessage(method.getName(), method.getArguments());
    }

    /**
     * Shows a popup box. duration: milliseconds until it closes itself (its onAction then runs), -1
     * for never. content: a widget or a text. progress: -1 for no bar, else 0 to 100000000.
     * labels, keyFlags, actions: the buttons (parallel arrays, may be null).
     * @return the box (not shown when there is no canvas yet)
     */
    public static PopupBox showPopupBox(String styleClass, int duration, Object content, int progress,
            String[] labels, int[] keyFlags, String[] actions, String onAction) {
        PopupBox popupBox = new PopupBox() {
            private long startTime = System.currentTimeMillis();

            protected void onRemoved(Widget widget) {
                cleanUp();
                if (duration != -1 && System.currentTimeMillis() - startTime > duration) {
                    processActionEvent();
                }
                if (canvas != null) {
                    canvas.repaintNextFrame();
                }
            }
        };
        popupBox.setStyleClass(styleClass);
        popupBox.setDuration(duration);
        popupBox.setContent(content);
        popupBox.setProgress(progress);
        popupBox.setButtons(labels, keyFlags, actions);
        popupBox.setOnAction(onAction);
        if (canvas != null) {
            canvas.getDesktop().addPopup(popupBox);
        }
        return popupBox;
    }

    /** An error box: the message and the throwable's text, closed with FIRE or the right soft key. */
    public static PopupBox alert(String message, Throwable throwable) {
        String text = message;
        if (throwable != null) {
            text = (message == null ? "" : message + ": ") + throwable.toString();
        }
        return showPopupBox("alert", -1, text, -1, new String[] { "OK" }, new int[] { FIRE_OR_RIGHT },
                new String[] { null }, null);
    }

    /** A message box with one OK button answering the given key flags and FIRE. */
    public static PopupBox alert(String message, int keyFlags) {
        return showPopupBox("alert", -1, message, -1, new String[] { "OK" },
                new int[] { keyFlags | KuixCanvas.KUIX_KEY_FIRE }, new String[] { null }, null);
    }

    // ---------------------------------------------------------------- messages

    /** The catalogue text for the key (the key itself when it has none). Works before startApp. */
    public static String getMessage(String key) {
        if (messages == null) {
            initI18nSupport(null);
        }
        String text = (String) messages.get(key);
        return text == null ? key : text;
    }

    /** Loads the default catalogue and, over it, the one for the locale when there is one. */
    public static void initI18nSupport(String locale) {
        Hashtable table = new Hashtable();
        readProperties("/messages.properties", table);
        if (locale != null && locale.length() > 0) {
            readProperties("/messages_" + locale + ".properties", table);
        }
        messages = table;
    }

    private static void readProperties(String path, Hashtable into) {
        String text = readResource(path);
        if (text == null) {
            return;
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0) {
                continue;
            }
            into.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /** A UTF-8 resource of the MIDlet jar as text, or null. */
    static String readResource(String path) {
        InputStream in = Kuix.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    // ---------------------------------------------------------------- styles

    /** Reads a style sheet from the MIDlet jar (a relative name from its root). */
    public static void loadCss(String name) {
        String text = readResource(name.startsWith("/") ? name : "/" + name);
        if (text == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            int comment = text.indexOf("/*", i);
            if (comment < 0) {
                sb.append(text.substring(i));
                break;
            }
            sb.append(text.substring(i, comment));
            int end = text.indexOf("*/", comment + 2);
            i = end < 0 ? text.length() : end + 2;
        }
        String css = sb.toString();
        int pos = 0;
        while (true) {
            int open = css.indexOf('{', pos);
            int close = open < 0 ? -1 : css.indexOf('}', open);
            if (close < 0) {
                break;
            }
            String selectors = css.substring(pos, open);
            String body = css.substring(open + 1, close);
            pos = close + 1;
            int s = 0;
            while (s <= selectors.length()) {
                int comma = selectors.indexOf(',', s);
                if (comma < 0) {
                    comma = selectors.length();
                }
                String selector = selectors.substring(s, comma).trim().toLowerCase();
                s = comma + 1;
                if (selector.length() > 0) {
                    Hashtable rule = (Hashtable) cssRules.get(selector);
                    if (rule == null) {
                        rule = new Hashtable();
                        cssRules.put(selector, rule);
                    }
                    parseDeclarations(body, rule);
                }
            }
        }
    }

    /** Toolkit internal: reads "property: value; ..." into the table. */
    public static void parseDeclarations(String declarations, Hashtable into) {
        int start = 0;
        while (start < declarations.length()) {
            int end = declarations.indexOf(';', start);
            if (end < 0) {
                end = declarations.length();
            }
            String declaration = declarations.substring(start, end);
            start = end + 1;
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                into.put(declaration.substring(0, colon).trim().toLowerCase(), declaration.substring(colon + 1).trim());
            }
        }
    }

    /** Toolkit internal: a property of a style sheet rule, or null. */
    public static String getCssValue(String selector, String property) {
        Hashtable rule = (Hashtable) cssRules.get(selector.toLowerCase());
        return rule == null ? null : (String) rule.get(property);
    }
}
