/*
 * Stand-in for the Kuix UI toolkit (the frame stack returned by Kuix.getFrameHandler()), written
 * from the app's callers only.
 */
package org.kalmeo.util.frame;

import java.util.Vector;

/**
 * The frame stack. pushFrame and removeFrame call onAdded and onRemoved synchronously on the
 * calling thread.
 */
public class FrameHandler {

    private final Vector frames = new Vector();

    /** Puts the frame on top (moving it there if it is already on the stack) and calls onAdded. */
    public void pushFrame(Frame frame) {
        if (frame == null) {
            return;
        }
        synchronized (frames) {
            frames.removeElement(frame);
            frames.addElement(frame);
        }
        frame.onAdded();
    }

    /** Takes the frame off the stack and calls onRemoved; a frame that is not on the stack is ignored. */
    public void removeFrame(Frame frame) {
        boolean removed;
        synchronized (frames) {
            removed = frames.removeElement(frame);
        }
        if (removed) {
            frame.onRemoved();
        }
    }

    public Frame getTopFrame() {
        synchronized (frames) {
            return frames.isEmpty() ? null : (Frame) frames.lastElement();
        }
    }

    /**
     * Hands the message to the frames from the top down until one returns false. The frames are
     * taken from a snapshot, so handlers may push and remove frames meanwhile.
     * @return true if a frame consumed the message
     */
    public boolean processMessage(Object identifier, Object[] arguments) {
        Frame[] snapshot;
        synchronized (frames) {
            snapshot = new Frame[frames.size()];
            frames.copyInto(snapshot);
        }
        for (int i = snapshot.length - 1; i >= 0; i--) {
            if (!snapshot[i].onMessage(identifier, arguments)) {
                return true;
            }
        }
        return false;
    }
}
