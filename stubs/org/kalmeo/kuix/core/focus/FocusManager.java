/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.core.focus.FocusManager), written from the
 * app's callers only.
 */
package org.kalmeo.kuix.core.focus;

import java.util.Vector;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.kuix.widget.FocusableWidget;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * Focus inside one root (a screen or a popup): the focusable widgets of the root that are shown,
 * in tree order. A focus request for a widget that is not yet on a root, or not yet shown (a
 * hidden tab), is kept and applied once it is; the last request wins. When nothing was asked for,
 * the first focusable widget gets focus. A widget gaining focus has its onFocus action run on the
 * worker.
 */
public class FocusManager {

    /** Told when the user moves up past the first or down past the last focusable widget. */
    public interface EdgeFocusListener {
        void onEdgeFocus(Widget widget);
    }

    /** The last request for a widget that was on no root when asked. */
    private static Widget detachedRequest;

    private final Widget root;
    private Widget focused;
    private Widget pending;
    private boolean revealPending;
    private EdgeFocusListener edgeFocusListener;

    public FocusManager(Widget root) {
        this.root = root;
    }

    public Widget getFocusedWidget() {
        return focused;
    }

    public void setEdgeFocusListener(EdgeFocusListener listener) {
        edgeFocusListener = listener;
    }

    public EdgeFocusListener getEdgeFocusListener() {
        return edgeFocusListener;
    }

    /** Toolkit internal: a focus request (see the class comment). */
    public static void requestFocus(Widget widget) {
        FocusManager manager = widget.getFocusManager();
        if (manager == null) {
            detachedRequest = widget;
            return;
        }
        if (detachedRequest == widget) {
            detachedRequest = null;
        }
        manager.pending = widget;
        manager.validate();
    }

    /** Toolkit internal: applies a pending request and makes sure a shown widget has focus. */
    public void validate() {
        if (detachedRequest != null && contains(detachedRequest)) {
            pending = detachedRequest;
            detachedRequest = null;
        }
        if (pending != null) {
            if (!contains(pending)) {
                pending = null;
            } else {
                Widget target = canFocus(pending) ? pending : isShown(pending) ? first(pending) : null;
                if (target != null) {
                    pending = null;
                    setFocused(target);
                    return;
                }
            }
        }
        if (focused == null || !contains(focused) || !canFocus(focused)) {
            setFocused(first(root));
        }
    }

    /** Toolkit internal: whether the focus moved since the last call (the layout scrolls it into view). */
    public boolean takeRevealRequest() {
        boolean reveal = revealPending;
        revealPending = false;
        return reveal;
    }

    /** Toolkit internal: gives focus to the widget and queues its onFocus action. */
    public void setFocused(Widget widget) {
        if (widget == focused) {
            return;
        }
        focused = widget;
        revealPending = true;
        if (widget instanceof FocusableWidget) {
            final FocusableWidget target = (FocusableWidget) widget;
            final String action = target.getOnFocus();
            if (action != null) {
                Worker.instance.pushTask(new WorkerTask() {
                    public boolean run() {
                        if (target.isFocused()) {
                            Kuix.callActionMethod(new Method(action));
                        }
                        return true;
                    }
                });
            }
        }
    }

    /** Toolkit internal: the focusable widget before (-1) or after (1) the focused one, or null at the edge. */
    public Widget getNext(int direction, boolean wrap) {
        Vector all = new Vector();
        collect(root, all);
        if (all.isEmpty()) {
            return null;
        }
        int index = all.indexOf(focused);
        if (index < 0) {
            return (Widget) all.elementAt(direction > 0 ? 0 : all.size() - 1);
        }
        index += direction;
        if (index < 0 || index >= all.size()) {
            if (!wrap) {
                return null;
            }
            index = index < 0 ? all.size() - 1 : 0;
        }
        Widget next = (Widget) all.elementAt(index);
        return next == focused ? null : next;
    }

    private Widget first(Widget from) {
        Vector all = new Vector();
        collect(from, all);
        return all.isEmpty() ? null : (Widget) all.elementAt(0);
    }

    private static void collect(Widget widget, Vector into) {
        for (Widget w = widget.getChild(); w != null; w = w.next) {
            if (w.isVisible() && widget.isChildShown(w)) {
                if (w instanceof FocusableWidget && ((FocusableWidget) w).isFocusable()) {
                    into.addElement(w);
                } else {
                    collect(w, into);
                }
            }
        }
    }

    private boolean contains(Widget widget) {
        for (Widget w = widget; w != null; w = w.parent) {
            if (w == root) {
                return true;
            }
        }
        return false;
    }

    private boolean isShown(Widget widget) {
        for (Widget w = widget; w != root; w = w.parent) {
            if (w.parent == null || !w.isVisible() || !w.parent.isChildShown(w)) {
                return false;
            }
        }
        return true;
    }

    private boolean canFocus(Widget widget) {
        return widget instanceof FocusableWidget && ((FocusableWidget) widget).isFocusable() && isShown(widget);
    }
}
