package se.jalrizo.mobile;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.PopupBox;

/**
 * Shows a splash (a blocking text popup) while background work runs, e.g. the task queue check.
 * The splash is separate from TmAlerts' tracked alert, so it neither replaces nor is closed by
 * other alerts.
 */
public class UiManager {

    private static UiManager instance;

    private PopupBox splash;

    public static synchronized UiManager get() {
        if (instance == null) {
            instance = new UiManager();
        }
        return instance;
    }

    /** Whether the splash is showing already. */
    public synchronized boolean isSplashShowing() {
        return splash != null;
    }

    /** Shows the splash with the message; nothing changes when it is showing already. */
    public synchronized void enableSplash(String message) {
        // Without a canvas nothing is shown and isSplashShowing stays false, so a later call can
        // still show the splash.
        if (splash == null && Kuix.getCanvas() != null) {
            splash = Kuix.showPopupBox("tmAlert", -1, message, -1, null, null, null, null);
        }
    }

    public synchronized void disableSplash() {
        // With no splash showing this does nothing.
        if (splash != null) {
            splash.remove();
            splash = null;
        }
    }
}
