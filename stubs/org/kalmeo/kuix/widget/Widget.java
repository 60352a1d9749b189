/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Widget), written from the app's callers
 * only. Plain layout and drawing: boxes and text.
 */
package org.kalmeo.kuix.widget;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.focus.FocusManager;
import org.kalmeo.kuix.util.Insets;
import org.kalmeo.kuix.util.Method;

/**
 * A node of the widget tree: children linked through parent/next/previous, an id, a tag, style
 * classes and author style, shortcuts, and a plain box layout. Layouts (from the "layout" style):
 * a vertical stack (default, also "inlinelayout(false,..)" and "gridlayout"), horizontal rows
 * ("inlinelayout(true,..)" and "tablelayout", a "break" widget ends a row) and "borderlayout"
 * (children placed by "layout-data: bld(north|south|west|east|center)").
 */
public class Widget {

    /** One lock for tree changes, layout and painting (widgets are changed from several threads). */
    static final Object LOCK = new Object();

    static final int VERTICAL = 0;
    static final int HORIZONTAL = 1;
    static final int BORDER = 2;

    private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);
    private static final Object NONE = new Object();

    public Widget parent;
    public Widget next;
    public Widget previous;

    private Widget child;
    private Widget lastChild;

    private final String tag;
    private String id;
    private boolean visible = true;
    private String[] styleClasses;
    private Hashtable authorStyle;
    private Hashtable styleCache;
    private Font font;
    private Hashtable shortcuts;

    // Layout results: the outer box (margin included), relative to the parent's box origin.
    int x;
    int y;
    int width;
    int height;
    // Scroll state of scroll containers (ScrollPane, Screen content, popups).
    int scrollY;
    int viewTop;
    int viewHeight;
    int contentHeight;

    private int cachedPrefW = -1;
    private int cachedPrefWMax = -1;
    private int cachedPrefH = -1;
    private int cachedPrefHW = -1;

    public Widget() {
        this(null);
    }

    public Widget(String tag) {
        this.tag = tag;
    }

    // ---------------------------------------------------------------- tree

    public String getTag() {
        return tag == null ? "widget" : tag;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Widget getChild() {
        return child;
    }

    public Widget getLastChild() {
        return lastChild;
    }

    /** Appends the widget (taking it from its former parent first). */
    public Widget add(Widget widget) {
        return add(widget, lastChild, true);
    }

    /**
     * Inserts the widget after (after = true) or before the reference child. Without a reference
     * (or one that is not a child) it is appended (after) or prepended (before).
     */
    public Widget add(Widget widget, Widget reference, boolean after) {
        if (widget == null || widget == this) {
            return this;
        }
        synchronized (LOCK) {
            if (widget.parent != null) {
                widget.remove();
            }
            if (reference == null || reference.parent != this) {
                reference = after ? lastChild : child;
            }
            widget.parent = this;
            if (reference == null) {
                child = widget;
                lastChild = widget;
                widget.next = null;
                widget.previous = null;
            } else if (after) {
                widget.previous = reference;
                widget.next = reference.next;
                if (reference.next != null) {
                    reference.next.previous = widget;
                } else {
                    lastChild = widget;
                }
                reference.next = widget;
            } else {
                widget.next = reference;
                widget.previous = reference.previous;
                if (reference.previous != null) {
                    reference.previous.next = widget;
                } else {
                    child = widget;
                }
                reference.previous = widget;
            }
            widget.clearCachedStyle(true);
            invalidate();
        }
        return this;
    }

    /** Takes the widget out of its parent; does nothing when it has none. */
    public void remove() {
        Widget oldParent;
        synchronized (LOCK) {
            oldParent = parent;
            if (oldParent == null) {
                return;
            }
            if (previous != null) {
                previous.next = next;
            } else {
                oldParent.child = next;
            }
            if (next != null) {
                next.previous = previous;
            } else {
                oldParent.lastChild = previous;
            }
            parent = null;
            next = null;
            previous = null;
            oldParent.invalidate();
        }
        onRemoved(oldParent);
    }

    public void removeAll() {
        while (child != null) {
            child.remove();
        }
    }

    /** Called after the widget was taken out of its parent. */
    protected void onRemoved(Widget parent) {
    }

    /** The widget with this id in this subtree (this widget included), or null. */
    public Widget getWidget(String id) {
        if (id == null) {
            return null;
        }
        synchronized (LOCK) {
            if (id.equals(this.id)) {
                return this;
            }
            for (Widget w = child; w != null; w = w.next) {
                Widget found = w.getWidget(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- focus and actions

    /** The focus manager of the screen or popup this widget is in, or null when it is in none. */
    public FocusManager getFocusManager() {
        Widget p = parent;
        return p == null ? null : p.getFocusManager();
    }

    /** Asks for focus; a request made before the widget is on a shown screen is kept until it is. */
    public void requestFocus() {
        synchronized (LOCK) {
            FocusManager.requestFocus(this);
        }
        repaint();
    }

    public boolean isFocused() {
        return false;
    }

    /** What FIRE does on the widget; here nothing. */
    public boolean processActionEvent() {
        return false;
    }

    /** Whether the child is laid out, drawn and reachable by focus (tab folders show one tab). */
    public boolean isChildShown(Widget child) {
        return true;
    }

    static void fireAction(String action) {
        if (action != null) {
            Kuix.callActionMethod(new Method(action));
        }
    }

    // ---------------------------------------------------------------- shortcuts

    /** Sets the shortcuts of one key event type from "key=action|key=action" (keys: 0-9, right). */
    public void setShortcuts(String shortcuts, byte type) {
        synchronized (LOCK) {
            if (this.shortcuts != null) {
                Vector keys = new Vector();
                for (java.util.Enumeration e = this.shortcuts.keys(); e.hasMoreElements();) {
                    String k = (String) e.nextElement();
                    if (k.startsWith(type + "/")) {
                        keys.addElement(k);
                    }
                }
                for (int i = 0; i < keys.size(); i++) {
                    this.shortcuts.remove(keys.elementAt(i));
                }
            }
            addShortcutDefinitions(shortcuts, type);
        }
    }

    void addShortcutDefinitions(String definitions, byte type) {
        if (definitions == null) {
            return;
        }
        if (shortcuts == null) {
            shortcuts = new Hashtable();
        }
        int start = 0;
        while (start <= definitions.length()) {
            int end = definitions.indexOf('|', start);
            if (end < 0) {
                end = definitions.length();
            }
            String pair = definitions.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq > 0) {
                int key = KuixCanvas.keyNameToKuixKey(pair.substring(0, eq).trim());
                if (key != 0) {
                    shortcuts.put(type + "/" + key, pair.substring(eq + 1).trim());
                }
            }
            start = end + 1;
        }
    }

    String getShortcutAction(byte type, int key) {
        return shortcuts == null ? null : (String) shortcuts.get(type + "/" + key);
    }

    /** The first shortcut for the key in this subtree (depth first), or null. */
    String findShortcutAction(byte type, int key) {
        String action = getShortcutAction(type, key);
        for (Widget w = child; w != null && action == null; w = w.next) {
            action = w.findShortcutAction(type, key);
        }
        return action;
    }

    // ---------------------------------------------------------------- style

    public void setVisible(boolean visible) {
        synchronized (LOCK) {
            if (this.visible != visible) {
                this.visible = visible;
                invalidate();
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setStyleClass(String styleClass) {
        setStyleClasses(styleClass == null ? null : new String[] { styleClass });
    }

    public void setStyleClasses(String[] styleClasses) {
        synchronized (LOCK) {
            this.styleClasses = styleClasses;
            clearCachedStyle(true);
        }
    }

    public String[] getStyleClasses() {
        return styleClasses;
    }

    /** Forgets computed style values (of the children too when asked). */
    public void clearCachedStyle(boolean propagateToChildren) {
        synchronized (LOCK) {
            styleCache = null;
            font = null;
            invalidate();
            if (propagateToChildren) {
                for (Widget w = child; w != null; w = w.next) {
                    w.clearCachedStyle(true);
                }
            }
        }
    }

    /** Reads "property: value; property: value" into the widget's own style. */
    public void parseAuthorStyle(String style) {
        if (style == null) {
            return;
        }
        synchronized (LOCK) {
            if (authorStyle == null) {
                authorStyle = new Hashtable();
            }
            Kuix.parseDeclarations(style, authorStyle);
            clearCachedStyle(true);
        }
    }

    /** Only the "style" attribute is known; it is read like parseAuthorStyle. */
    public boolean setAttribute(String name, String value) {
        // Any other name, id and class included, returns false and is dropped in this stub. Kuix's
        // Widget also reads attributes such as id and class.
        if ("style".equals(name)) {
            parseAuthorStyle(value);
            return true;
        }
        return false;
    }

    /** A style value: author style, then CSS rules for the style classes and the tag (":focused" rules first when focused). */
    String getStyle(String name) {
        boolean focused = isFocused();
        String key = focused ? name + ":f" : name;
        if (styleCache != null) {
            Object cached = styleCache.get(key);
            if (cached != null) {
                return cached == NONE ? null : (String) cached;
            }
        }
        String value = authorStyle == null ? null : (String) authorStyle.get(name);
        String t = getTag();
        String[] classes = styleClasses;
        if (value == null && focused) {
            for (int i = classes == null ? -1 : classes.length - 1; value == null && i >= 0; i--) {
                value = Kuix.getCssValue(t + "." + classes[i] + ":focused", name);
                if (value == null) {
                    value = Kuix.getCssValue("." + classes[i] + ":focused", name);
                }
            }
            if (value == null) {
                value = Kuix.getCssValue(t + ":focused", name);
            }
        }
        for (int i = classes == null ? -1 : classes.length - 1; value == null && i >= 0; i--) {
            value = Kuix.getCssValue(t + "." + classes[i], name);
            if (value == null) {
                value = Kuix.getCssValue("." + classes[i], name);
            }
        }
        if (value == null) {
            value = Kuix.getCssValue(t, name);
        }
        if (styleCache == null) {
            styleCache = new Hashtable();
        }
        styleCache.put(key, value == null ? NONE : value);
        return value;
    }

    public Insets getPadding() {
        return parseInsets(getStyle("padding"), defaultPadding());
    }

    public Insets getMargin() {
        return parseInsets(getStyle("margin"), NO_INSETS);
    }

    Insets defaultPadding() {
        return NO_INSETS;
    }

    static Insets parseInsets(String value, Insets fallback) {
        if (value == null) {
            return fallback;
        }
        int[] v = parseInts(value);
        switch (v.length) {
        case 1:
            return new Insets(v[0], v[0], v[0], v[0]);
        case 2:
            return new Insets(v[0], v[1], v[0], v[1]);
        case 3:
            return new Insets(v[0], v[1], v[2], v[1]);
        case 4:
            return new Insets(v[0], v[1], v[2], v[3]);
        default:
            return fallback;
        }
    }

    static int[] parseInts(String value) {
        Vector numbers = new Vector();
        int i = 0;
        int n = value.length();
        while (i < n) {
            while (i < n && !isDigit(value.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < n && isDigit(value.charAt(i))) {
                i++;
            }
            if (i > start) {
                numbers.addElement(new Integer(Integer.parseInt(value.substring(start, i))));
            }
        }
        int[] result = new int[numbers.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = ((Integer) numbers.elementAt(k)).intValue();
        }
        return result;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** A colour style ("#rrggbb" or "#rgb"), or the fallback. */
    int getColor(String name, int fallback) {
        String v = getStyle(name);
        if (v == null || !v.startsWith("#")) {
            return fallback;
        }
        try {
            String hex = v.substring(1).trim();
            if (hex.length() == 3) {
                hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
                        .append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
            }
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The font: "font-style" (bold, italic, underlined) and "font-size" (small, medium, large), else the parent's. */
    Font getFont() {
        if (font == null) {
            Font base = parent != null ? parent.getFont() : TextWidget.getDefaultFont();
            String fs = getStyle("font-style");
            String sz = getStyle("font-size");
            if (fs == null && sz == null) {
                font = base;
            } else {
                int style = base.getStyle();
                if (fs != null) {
                    style = Font.STYLE_PLAIN;
                    if (fs.indexOf("bold") >= 0) {
                        style |= Font.STYLE_BOLD;
                    }
                    if (fs.indexOf("italic") >= 0) {
                        style |= Font.STYLE_ITALIC;
                    }
                    if (fs.indexOf("underline") >= 0) {
                        style |= Font.STYLE_UNDERLINED;
                    }
                }
                int size = base.getSize();
                if (sz != null) {
                    size = sz.indexOf("large") >= 0 ? Font.SIZE_LARGE
                            : sz.indexOf("small") >= 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
                }
                font = Font.getFont(base.getFace(), style, size);
            }
        }
        return font;
    }

    int getLayoutKind() {
        String layout = getStyle("layout");
        if (layout == null) {
            return VERTICAL;
        }
        // Besides inlinelayout and borderlayout, only tablelayout gets its own handling here, as
        // wrapped rows with no columns kept. Any other name, gridlayout included, falls through to
        // a vertical stack. Kuix has separate grid and table layouts that place children in cells.
        if (layout.startsWith("inlinelayout")) {
            return layout.indexOf("true") >= 0 ? HORIZONTAL : VERTICAL;
        }
        if (layout.startsWith("borderlayout")) {
            return BORDER;
        }
        if (layout.startsWith("tablelayout")) {
            return HORIZONTAL;
        }
        return VERTICAL;
    }

    /** "north", "south", "west", "east" or "center" from "layout-data: bld(...)". */
    String getRegion() {
        String data = getStyle("layout-data");
        if (data != null) {
            String[] regions = { "north", "south", "west", "east" };
            for (int i = 0; i < regions.length; i++) {
                if (data.indexOf(regions[i]) >= 0) {
                    return regions[i];
                }
            }
        }
        return "center";
    }

    int getGap(boolean horizontal) {
        String gap = getStyle("gap");
        if (gap == null) {
            return 0;
        }
        int[] v = parseInts(gap);
        if (v.length == 0) {
            return 0;
        }
        return horizontal || v.length == 1 ? v[0] : v[1];
    }

    // ---------------------------------------------------------------- layout

    public int getWidth() {
        return width;
    }

    void invalidate() {
        synchronized (LOCK) {
            for (Widget w = this; w != null; w = w.parent) {
                w.cachedPrefW = -1;
                w.cachedPrefH = -1;
            }
        }
        repaint();
    }

    static void repaint() {
        KuixCanvas canvas = Kuix.getCanvas();
        if (canvas != null) {
            canvas.revalidateAsSoonAsPossible();
        }
    }

    /** Whether the widget takes the height left over by its siblings (scroll panes and what holds them). */
    boolean isElastic() {
        if (getLayoutKind() == HORIZONTAL) {
            return false;
        }
        for (Widget w = child; w != null; w = w.next) {
            if (w.visible && isChildShown(w) && w.isElastic()) {
                return true;
            }
        }
        return false;
    }

    Vector shownChildren() {
        Vector kids = new Vector();
        for (Widget w = child; w != null; w = w.next) {
            if (w.visible && isChildShown(w)) {
                kids.addElement(w);
            }
        }
        return kids;
    }

    boolean isBreak() {
        return "break".equals(tag);
    }

    /** Outer width wanted, at most maxWidth. */
    int getPrefWidth(int maxWidth) {
        if (cachedPrefW >= 0 && cachedPrefWMax == maxWidth) {
            return cachedPrefW;
        }
        Insets m = getMargin();
        Insets p = getPadding();
        int h = m.left + m.right + p.left + p.right;
        int w = getContentWidth(Math.max(0, maxWidth - h)) + h;
        String min = getStyle("min-size");
        if (min != null) {
            int[] v = parseInts(min);
            if (v.length > 0) {
                w = Math.max(w, v[0]);
            }
        }
        w = Math.min(w, maxWidth);
        cachedPrefW = w;
        cachedPrefWMax = maxWidth;
        return w;
    }

    /** Outer height wanted for an outer width. */
    int getPrefHeight(int outerWidth) {
        if (cachedPrefH >= 0 && cachedPrefHW == outerWidth) {
            return cachedPrefH;
        }
        Insets m = getMargin();
        Insets p = getPadding();
        int cw = Math.max(0, outerWidth - m.left - m.right - p.left - p.right);
        int h = getContentHeight(cw) + m.top + m.bottom + p.top + p.bottom;
        String min = getStyle("min-size");
        if (min != null) {
            int[] v = parseInts(min);
            if (v.length > 1) {
                h = Math.max(h, v[1]);
            }
        }
        cachedPrefH = h;
        cachedPrefHW = outerWidth;
        return h;
    }

    /** Width of the content (inside padding); leaves override. */
    int getContentWidth(int maxWidth) {
        Vector kids = shownChildren();
        int kind = getLayoutKind();
        int result = 0;
        if (kind == HORIZONTAL) {
            int gap = getGap(true);
            int line = 0;
            for (int i = 0; i < kids.size(); i++) {
                Widget w = (Widget) kids.elementAt(i);
                if (w.isBreak()) {
                    result = Math.max(result, line);
                    line = 0;
                } else {
                    line += (line > 0 ? gap : 0) + w.getPrefWidth(maxWidth);
                }
            }
            result = Math.max(result, line);
        } else if (kind == BORDER) {
            int middle = 0;
            for (int i = 0; i < kids.size(); i++) {
                Widget w = (Widget) kids.elementAt(i);
                String r = w.getRegion();
                int pw = w.getPrefWidth(maxWidth);
                if ("north".equals(r) || "south".equals(r)) {
                    result = Math.max(result, pw);
                } else {
                    middle += pw;
                }
            }
            result = Math.max(result, middle);
        } else {
            for (int i = 0; i < kids.size(); i++) {
                result = Math.max(result, ((Widget) kids.elementAt(i)).getPrefWidth(maxWidth));
            }
        }
        return Math.min(result, maxWidth);
    }

    /** Height of the content for a content width; leaves override. */
    int getContentHeight(int contentWidth) {
        return arrange(0, 0, contentWidth, -1, false);
    }

    /** Places the widget (outer box, relative to the parent's box) and lays out its children. */
    void layout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        Insets m = getMargin();
        Insets p = getPadding();
        int cx = m.left + p.left;
        int cy = m.top + p.top;
        layoutContent(cx, cy, Math.max(0, width - cx - m.right - p.right), Math.max(0, height - cy - m.bottom - p.bottom));
    }

    void layoutContent(int cx, int cy, int cw, int ch) {
        arrange(cx, cy, cw, ch, true);
    }

    /**
     * Lays out (apply) or measures the shown children in the content box; ch &lt; 0 means no height
     * limit (natural heights). Returns the height used.
     */
    int arrange(int cx, int cy, int cw, int ch, boolean apply) {
        Vector kids = shownChildren();
        int kind = getLayoutKind();
        if (kind == HORIZONTAL) {
            return flow(kids, cx, cy, cw, apply);
        }
        if (kind == BORDER) {
            return border(kids, cx, cy, cw, ch, apply);
        }
        return stack(kids, cx, cy, cw, ch, apply);
    }

    /** Vertical stack; elastic children share the height left over (when there is a limit). */
    int stack(Vector kids, int cx, int cy, int cw, int ch, boolean apply) {
        int n = kids.size();
        if (n == 0) {
            return 0;
        }
        int gap = getGap(false);
        int[] heights = new int[n];
        boolean[] elastic = new boolean[n];
        int fixed = gap * (n - 1);
        int elastics = 0;
        for (int i = 0; i < n; i++) {
            Widget w = (Widget) kids.elementAt(i);
            heights[i] = w.isBreak() ? 0 : w.getPrefHeight(cw);
            elastic[i] = ch >= 0 && w.isElastic();
            if (elastic[i]) {
                elastics++;
            } else {
                fixed += heights[i];
            }
        }
        if (elastics > 0) {
            int rest = ch - fixed;
            int min = 2 * getFont().getHeight();
            int share = rest / elastics;
            for (int i = 0; i < n; i++) {
                if (elastic[i]) {
                    elastics--;
                    heights[i] = Math.max(min, elastics == 0 ? rest : share);
                    rest -= share;
                }
            }
        }
        int yy = cy;
        for (int i = 0; i < n; i++) {
            if (apply) {
                ((Widget) kids.elementAt(i)).layout(cx, yy, cw, heights[i]);
            }
            yy += heights[i] + (i < n - 1 ? gap : 0);
        }
        return yy - cy;
    }

    /** Horizontal rows: children side by side, a new row when one does not fit or after a "break". */
    int flow(Vector kids, int cx, int cy, int cw, boolean apply) {
        int gapH = getGap(true);
        int gapV = getGap(false);
        int xx = 0;
        int yy = 0;
        int rowHeight = 0;
        boolean anyRow = false;
        for (int i = 0; i <= kids.size(); i++) {
            Widget w = i < kids.size() ? (Widget) kids.elementAt(i) : null;
            int pw = 0;
            boolean newRow = w == null || w.isBreak();
            if (!newRow) {
                pw = w.getPrefWidth(cw);
                int rest = cw - xx;
                newRow = xx > 0 && pw > rest && rest < cw * 2 / 5;
            }
            if (newRow && (xx > 0 || (w != null && w.isBreak()))) {
                yy += rowHeight + gapV;
                xx = 0;
                rowHeight = 0;
                anyRow = true;
            }
            if (w == null) {
                break;
            }
            if (w.isBreak()) {
                if (apply) {
                    w.layout(cx, cy + yy, 0, 0);
                }
                continue;
            }
            int ww = Math.min(pw, cw - xx);
            int hh = w.getPrefHeight(ww);
            if (apply) {
                w.layout(cx + xx, cy + yy, ww, hh);
            }
            xx += ww + gapH;
            rowHeight = Math.max(rowHeight, hh);
        }
        return anyRow ? yy - gapV : 0;
    }

    /** Border layout: north rows, then west | center | east, then south rows. */
    int border(Vector kids, int cx, int cy, int cw, int ch, boolean apply) {
        Vector north = new Vector();
        Vector south = new Vector();
        Vector west = new Vector();
        Vector east = new Vector();
        Vector center = new Vector();
        for (int i = 0; i < kids.size(); i++) {
            Widget w = (Widget) kids.elementAt(i);
            String r = w.getRegion();
            if ("north".equals(r)) {
                north.addElement(w);
            } else if ("south".equals(r)) {
                south.addElement(w);
            } else if ("west".equals(r)) {
                west.addElement(w);
            } else if ("east".equals(r)) {
                east.addElement(w);
            } else {
                center.addElement(w);
            }
        }
        int gap = getGap(false);
        int top = stack(north, cx, cy, cw, -1, apply);
        if (top > 0) {
            top += gap;
        }
        int bottom = stack(south, 0, 0, cw, -1, false);
        int westW = maxPrefWidth(west, cw);
        int eastW = maxPrefWidth(east, cw - westW);
        int centerW = Math.max(0, cw - westW - eastW);
        int middle = Math.max(stack(west, 0, 0, westW, -1, false),
                Math.max(stack(center, 0, 0, centerW, -1, false), stack(east, 0, 0, eastW, -1, false)));
        if (ch >= 0) {
            int available = ch - top - (bottom > 0 ? bottom + gap : 0);
            boolean elastic = false;
            for (int i = 0; i < center.size(); i++) {
                elastic |= ((Widget) center.elementAt(i)).isElastic();
            }
            middle = elastic ? Math.max(available, 2 * getFont().getHeight()) : Math.max(available, middle);
        }
        if (apply) {
            stack(west, cx, cy + top, westW, middle, true);
            stack(center, cx + westW, cy + top, centerW, middle, true);
            stack(east, cx + cw - eastW, cy + top, eastW, middle, true);
            stack(south, cx, cy + top + middle + gap, cw, -1, true);
        }
        return top + middle + (bottom > 0 ? bottom + gap : 0);
    }

    private static int maxPrefWidth(Vector kids, int maxWidth) {
        int w = 0;
        for (int i = 0; i < kids.size(); i++) {
            w = Math.max(w, ((Widget) kids.elementAt(i)).getPrefWidth(maxWidth));
        }
        return w;
    }

    // ---------------------------------------------------------------- scrolling

    /** Scroll containers move their children up by scrollY inside [viewTop, viewTop+viewHeight). */
    boolean isScrollContainer() {
        return false;
    }

    void clampScroll() {
        int max = Math.max(0, contentHeight - viewHeight);
        scrollY = Math.max(0, Math.min(scrollY, max));
    }

    boolean canScroll(int direction) {
        return direction < 0 ? scrollY > 0 : scrollY < contentHeight - viewHeight;
    }

    void scrollBy(int delta) {
        scrollY += delta;
        clampScroll();
    }

    /** Top of the widget in the coordinates of the container's box, with scrolling applied below the container. */
    static int topIn(Widget widget, Widget container) {
        int top = 0;
        for (Widget w = widget; w != null && w != container; w = w.parent) {
            top += w.y;
            if (w != widget && w.isScrollContainer()) {
                top -= w.scrollY;
            }
        }
        return top;
    }

    static Widget scrollContainerOf(Widget widget, Widget root) {
        for (Widget w = widget == null ? null : widget.parent; w != null; w = w.parent) {
            if (w.isScrollContainer()) {
                return w;
            }
            if (w == root) {
                break;
            }
        }
        return root;
    }

    /** Scrolls every scroll container from the widget up to the root so that the widget shows. */
    static void reveal(Widget widget, Widget root) {
        for (Widget c = widget.parent; c != null; c = c.parent) {
            if (c.isScrollContainer()) {
                int top = topIn(widget, c) - c.scrollY;
                int bottom = top + widget.height;
                if (bottom > c.viewTop + c.viewHeight) {
                    c.scrollY += bottom - (c.viewTop + c.viewHeight);
                    top -= bottom - (c.viewTop + c.viewHeight);
                }
                if (top < c.viewTop) {
                    c.scrollY -= c.viewTop - top;
                }
                c.clampScroll();
            }
            if (c == root) {
                break;
            }
        }
    }

    /** The first scroll container in the subtree that can scroll that way. */
    Widget findScrollable(int direction) {
        for (Widget w = child; w != null; w = w.next) {
            if (w.visible && isChildShown(w)) {
                Widget found = w.findScrollable(direction);
                if (found != null) {
                    return found;
                }
            }
        }
        return isScrollContainer() && canScroll(direction) ? this : null;
    }

    /**
     * UP/DOWN inside a focus root: the next focusable widget gets focus (after scrolling towards it
     * while it is out of sight), at the edge the edge listener is told, otherwise the content
     * scrolls.
     */
    void navigate(FocusManager focusManager, int direction, boolean wrap) {
        Widget edge = null;
        synchronized (LOCK) {
            focusManager.validate();
            Widget current = focusManager.getFocusedWidget();
            Widget candidate = focusManager.getNext(direction, wrap);
            int step = Math.max(getFont().getHeight() * 2, viewHeight / 3);
            if (candidate != null) {
                Widget container = scrollContainerOf(candidate, this);
                int top = topIn(candidate, container) - container.scrollY;
                boolean outOfSight = direction > 0 ? top > container.viewTop + container.viewHeight
                        : top + candidate.height < container.viewTop;
                if (outOfSight && container.canScroll(direction)) {
                    container.scrollBy(direction * step);
                } else {
                    focusManager.setFocused(candidate);
                }
            } else if (current != null && focusManager.getEdgeFocusListener() != null) {
                edge = current;
            } else {
                Widget container = current == null ? null : scrollContainerOf(current, this);
                if (container == null || !container.canScroll(direction)) {
                    container = findScrollable(direction);
                }
                if (container != null) {
                    container.scrollBy(direction * step);
                }
            }
        }
        if (edge != null) {
            focusManager.getEdgeFocusListener().onEdgeFocus(edge);
        }
        repaint();
    }

    // ---------------------------------------------------------------- painting

    /** Paints the widget; the graphics origin is the parent's box origin, fg the inherited text colour. */
    void paint(Graphics g, int fg) {
        if (!visible) {
            return;
        }
        g.translate(x, y);
        try {
            Insets m = getMargin();
            boolean focused = isFocused();
            int bg = getColor("background-color", focused ? 0x3366CC : -1);
            int color = getColor("color", focused ? 0xFFFFFF : fg);
            if (bg >= 0) {
                g.setColor(bg);
                g.fillRect(m.left, m.top, width - m.left - m.right, height - m.top - m.bottom);
            }
            int border = getColor("border-color", -1);
            if (border >= 0) {
                g.setColor(border);
                g.drawRect(m.left, m.top, width - m.left - m.right - 1, height - m.top - m.bottom - 1);
            }
            paintContent(g, color);
            paintChildren(g, color);
        } finally {
            g.translate(-x, -y);
        }
    }

    /** Draws what the widget itself shows (text, boxes); the graphics origin is the widget's box. */
    void paintContent(Graphics g, int fg) {
    }

    void paintChildren(Graphics g, int fg) {
        paintChildList(g, fg);
    }

    final void paintChildList(Graphics g, int fg) {
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        for (Widget w = child; w != null; w = w.next) {
            if (w.visible && isChildShown(w) && w.y + w.height >= clipY && w.y <= clipY + clipH) {
                w.paint(g, fg);
            }
        }
    }

    /** Paints the children moved by the scroll offset and clipped to the view. */
    void paintScrolled(Graphics g, int fg, int left, int viewWidth, boolean showBar) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(left, viewTop, viewWidth, viewHeight);
        g.translate(0, -scrollY);
        try {
            paintChildList(g, fg);
        } finally {
            g.translate(0, scrollY);
            g.setClip(cx, cy, cw, ch);
        }
        if (showBar && contentHeight > viewHeight) {
            g.setColor(0x808080);
            int barHeight = Math.max(4, viewHeight * viewHeight / contentHeight);
            int barTop = viewTop + (viewHeight - barHeight) * scrollY / Math.max(1, contentHeight - viewHeight);
            g.fillRect(left + viewWidth - 2, barTop, 2, barHeight);
        }
    }

    /** Draws text left, centred or right ("align" style) within the width, cut with ".." when too long. */
    static void drawLine(Graphics g, Font font, String text, int x, int y, int w, String align) {
        if (text == null) {
            return;
        }
        String shown = text;
        if (font.stringWidth(shown) > w) {
            int n = shown.length();
            while (n > 0 && font.stringWidth(shown.substring(0, n)) + font.stringWidth("..") > w) {
                n--;
            }
            shown = shown.substring(0, n) + "..";
        }
        int tx = x;
        if (align != null && align.indexOf("center") >= 0) {
            tx = x + (w - font.stringWidth(shown)) / 2;
        } else if (align != null && align.indexOf("right") >= 0) {
            tx = x + w - font.stringWidth(shown);
        }
        g.setFont(font);
        g.drawString(shown, tx, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The box inside margin and padding: x, y, width, height. */
    int[] contentBox() {
        Insets m = getMargin();
        Insets p = getPadding();
        int cx = m.left + p.left;
        int cy = m.top + p.top;
        return new int[] { cx, cy, Math.max(0, width - cx - m.right - p.right),
                Math.max(0, height - cy - m.bottom - p.bottom) };
    }

    /** The first text found in the subtree (labels of items and buttons). */
    String getLabelText() {
        for (Widget w = child; w != null; w = w.next) {
            String text = w.getLabelText();
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
