/*
 * Stand-in for the Kuix UI toolkit (org.kalmeo.kuix.core.KuixMIDlet), written from the app's
 * callers only.
 */
package org.kalmeo.kuix.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.kalmeo.kuix.widget.Desktop;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * The MIDlet base. The first startApp creates the canvas (showing the initialization message and
 * image), starts the worker and then, on the worker thread: initDesktopStyles, marks Kuix
 * initialized, initDesktopContent(desktop) and onStart. Later startApp calls show the canvas again
 * and call onStart. destroyApp runs onDestroy once, stops the worker and ends the MIDlet; after
 * that startApp does nothing.
 */
public abstract class KuixMIDlet extends MIDlet {

    private static KuixMIDlet defaultInstance;

    private Display display;
    private KuixCanvas canvas;
    private boolean destroyed;

    public KuixMIDlet() {
        defaultInstance = this;
    }

    public static KuixMIDlet getDefault() {
        return defaultInstance;
    }

    /** The MIDlet's display, or null before startApp. */
    public Display getDisplay() {
        return display;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (destroyed) {
            return;
        }
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (canvas != null) {
            display.setCurrent(canvas);
            onStart();
            return;
        }
        canvas = new KuixCanvas(getInitializationMessage(), getInitializationImageFile());
        Kuix.setCanvas(canvas);
        Worker.instance.setAfterTask(new Runnable() {
            public void run() {
                canvas.revalidateAsSoonAsPossible();
                canvas.serviceRepaints();
            }
        });
        display.setCurrent(canvas);
        Worker.instance.pushTask(new WorkerTask() {
            public boolean run() {
                initDesktopStyles();
                Kuix.setInitialized(true);
                initDesktopContent(canvas.getDesktop());
                onStart();
                return true;
            }
        });
    }

    protected void pauseApp() {
    }

    /** Runs onDestroy (once), stops the worker and tells the platform the MIDlet has ended. */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (destroyed) {
            return;
        }
        destroyed = true;
        try {
            onDestroy();
        } finally {
            Worker.instance.stop();
            Kuix.setInitialized(false);
            notifyDestroyed();
        }
    }

    /** Ends the application (destroyApp, then the platform is told). */
    public void destroyImpl() {
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException e) {
            notifyDestroyed();
        }
    }

    /** Loads the style sheets (Kuix.loadCss) and sets fonts. */
    protected abstract void initDesktopStyles();

    /** Builds the first content on the desktop. */
    protected abstract void initDesktopContent(Desktop desktop);

    /** Called after the first start and after each resume. */
    protected void onStart() {
    }

    /** Called when the MIDlet is destroyed. */
    protected void onDestroy() {
    }

    /** Text shown while the desktop is being built (null for none). */
    public String getInitializationMessage() {
        return null;
    }

    /** Image (absolute path in the jar) shown while the desktop is being built (null for none). */
    public String getInitializationImageFile() {
        return null;
    }
}
