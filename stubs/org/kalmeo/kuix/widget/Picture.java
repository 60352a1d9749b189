/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.widget.Picture), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from the MIDlet jar: a relative name is read from /img/. With a frame size set, only
 * the first frame of the strip is shown.
 */
public class Picture extends Widget {

    private Image image;
    private int frameWidth = -1;
    private int frameHeight = -1;

    public Picture() {
        super("picture");
    }

    /** Loads the image at once (the resource is read on the caller's thread, a MIDlet thread). */
    public Picture setSource(String source) {
        Image loaded = null;
        if (source != null) {
            try {
                loaded = Image.createImage(source.startsWith("/") ? source : "/img/" + source);
            } catch (Exception e) {
                loaded = null;
            }
        }
        synchronized (LOCK) {
            image = loaded;
            invalidate();
        }
        return this;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
        invalidate();
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
        invalidate();
    }

    /** Milliseconds per frame of an animated strip; the stand-in shows the first frame only. */
    public void setFrameDuration(int frameDuration) {
    }

    int getContentWidth(int maxWidth) {
        Image img = image;
        return Math.min(maxWidth, frameWidth > 0 ? frameWidth : img == null ? 0 : img.getWidth());
    }

    int getContentHeight(int contentWidth) {
        Image img = image;
        return frameHeight > 0 ? frameHeight : img == null ? 0 : img.getHeight();
    }

    void paintContent(Graphics g, int fg) {
        Image img = image;
        if (img != null) {
            int[] box = contentBox();
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(box[0], box[1], box[2], box[3]);
            g.drawImage(img, box[0], box[1], Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
    }
}
