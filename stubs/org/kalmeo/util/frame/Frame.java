/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.util.frame.Frame), written from the app's callers only.
 */
package org.kalmeo.util.frame;

/**
 * A handler on the frame stack. Messages go to the top frame first; a frame returns false when it
 * consumed the message and true to pass it on to the frame below.
 */
public interface Frame {

    boolean onMessage(Object identifier, Object[] arguments);

    void onAdded();

    void onRemoved();
}
