/*
 * Stand-in for the Kuix UI toolkit (the canvas returned by Kuix.getCanvas()), written from the
 * app's callers only.
 */
package org.kalmeo.kuix.core;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.widget.Desktop;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * The full-screen MIDP canvas showing the desktop. Device keys become Kuix key masks and are
 * handled on the worker thread: processKuixKeyEvent(type, key) with type 10 (pressed),
 * 11 (released) or 12 (repeated, a key held down).
 */
public class KuixCanvas extends Canvas {

    public static final byte KEY_PRESSED_EVENT = 10;
    public static final byte KEY_RELEASED_EVENT = 11;
    public static final byte KEY_REPEATED_EVENT = 12;

    public static final int KUIX_KEY_UP = 1;
    public static final int KUIX_KEY_LEFT = 2;
    public static final int KUIX_KEY_RIGHT = 4;
    public static final int KUIX_KEY_DOWN = 8;
    public static final int KUIX_KEY_FIRE = 16;
    public static final int KUIX_KEY_SOFT_LEFT = 32;
    public static final int KUIX_KEY_SOFT_RIGHT = 64;
    /** KEY_0 is 1 &lt;&lt; 11, up to KEY_9 = 1 &lt;&lt; 20. */
    public static final int KUIX_KEY_0 = 1 << 11;
    public static final int KUIX_KEY_STAR = 1 << 21;

    private final Desktop desktop = new Desktop();
    private Date lastKeyActivity = new Date();
    private int lastRepeatedKey;
    private final String splashMessage;
    private Image splashImage;

    KuixCanvas(String splashMessage, String splashImageFile) {
        this.splashMessage = splashMessage;
        if (splashImageFile != null) {
            try {
                splashImage = Image.createImage(splashImageFile);
            } catch (Exception e) {
                // no splash image
            }
        }
        setFullScreenMode(true);
    }

    public Desktop getDesktop() {
        return desktop;
    }

    /** Lays out and repaints the desktop soon. */
    public void revalidateAsSoonAsPossible() {
        try {
            repaint();
        } catch (NullPointerException e) {
            // MicroEmulator's EventDispatcher.put races its dispatcher; the paint it took is drawn
        }
    }

    public void repaintNextFrame() {
        revalidateAsSoonAsPossible();
    }

    /** "nokia", "sonyericsson" or "generic", from the microedition.platform property. */
    public String getPlatformName() {
        String platform = System.getProperty("microedition.platform");
        platform = platform == null ? "" : platform.toLowerCase();
        if (platform.indexOf("nokia") >= 0) {
            return "nokia";
        }
        if (platform.indexOf("sonyericsson") >= 0) {
            return "sonyericsson";
        }
        return "generic";
    }

    /** When a key was last pressed (a new Date object for each press). */
    public Date getLastKeyActivity() {
        return lastKeyActivity;
    }

    /** Handles a key event on the calling thread (the worker, normally). */
    public boolean processKuixKeyEvent(byte type, int kuixKey) {
        if (type == KEY_PRESSED_EVENT) {
            lastKeyActivity = new Date();
        }
        if (kuixKey == 0) {
            return false;
        }
        boolean consumed = desktop.processKeyEvent(type, kuixKey);
        revalidateAsSoonAsPossible();
        return consumed;
    }

    /** The Kuix key mask of a shortcut key name (0-9 or right), or 0. */
    public static int keyNameToKuixKey(String name) {
        if (name.length() == 1 && name.charAt(0) >= '0' && name.charAt(0) <= '9') {
            return KUIX_KEY_0 << (name.charAt(0) - '0');
        }
        return "right".equals(name.toLowerCase()) ? KUIX_KEY_RIGHT : 0;
    }

    private int toKuixKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return KUIX_KEY_0 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
        case KEY_STAR:
            return KUIX_KEY_STAR;
        case -6:
            return KUIX_KEY_SOFT_LEFT;
        case -7:
            return KUIX_KEY_SOFT_RIGHT;
        default:
            break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP:
            return KUIX_KEY_UP;
        case DOWN:
            return KUIX_KEY_DOWN;
        case LEFT:
            return KUIX_KEY_LEFT;
        case RIGHT:
            return KUIX_KEY_RIGHT;
        case FIRE:
            return KUIX_KEY_FIRE;
        default:
            return 0;
        }
    }

    /**
     * Queues a device key event for the worker. A held key sends one repeated event per press
     * (UP and DOWN keep repeating, for scrolling).
     */
    private void queueKey(final byte type, int keyCode) {
        final int key = toKuixKey(keyCode);
        if (type != KEY_REPEATED_EVENT) {
            lastRepeatedKey = 0;
        } else if (key == lastRepeatedKey && key != KUIX_KEY_UP && key != KUIX_KEY_DOWN) {
            return;
        } else {
            lastRepeatedKey = key;
        }
        Worker.instance.pushTask(new WorkerTask() {
            public boolean run() {
                processKuixKeyEvent(type, key);
                return true;
            }
        });
    }

    protected void keyPressed(int keyCode) {
        queueKey(KEY_PRESSED_EVENT, keyCode);
    }

    protected void keyReleased(int keyCode) {
        queueKey(KEY_RELEASED_EVENT, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        queueKey(KEY_REPEATED_EVENT, keyCode);
    }

    protected void paint(Graphics g) {
        if (desktop.getCurrentScreen() == null && (splashMessage != null || splashImage != null)) {
            paintSplash(g);
            return;
        }
        desktop.paintDesktop(g, getWidth(), getHeight());
    }

    private void paintSplash(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        if (splashImage != null) {
            g.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (splashMessage != null) {
            g.setColor(0x000000);
            g.setFont(Font.getDefaultFont());
            g.drawString(splashMessage, w / 2, h / 2 + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
