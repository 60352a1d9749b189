package se.jalrizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.jalrizo.mobile.AppHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.KuixCanvas;

import se.jalrizo.mobile.ui.Texts;

/**
 * The key lock: key 4 turns it off and on (stored), the keys lock after the login reply's
 * KeyLockTimeout without a key press (frida: 8 s), * then the right key unlock them, and a
 * KeyLockTimeout of 0 (gustav) turns the lock off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeyLockTest {

    /**
     * The mask four bits above KUIX_KEY_0, used as the 4 key.
     */
    private static final int KEY_4 = KuixCanvas.KUIX_KEY_0 << 4;

    /**
     * The tests share one app and run in name order. t1 leaves the lock on, t2 ends logged in on
     * TeamPage, and t3 logs out from there.
     */
    @BeforeClass
    public static void start() throws Exception {
        startCentral();
        startApp();
        saveSettings(PHONE, centralAddress(), "127.0.0.1:1");
    }

    private static boolean storedSetting() {
        // Reloaded from storage first, so the value checked is the stored one, not only the one in
        // memory.
        KeyLockHandler.loadStoredKeyLockSetting();
        return KeyLockHandler.isKeyLockEnabled();
    }

    @Test
    public void t1_key4TurnsTheKeyLockOffAndOnAndStoresIt() throws Exception {
        // On a first run the lock starts turned on.
        assertTrue(storedSetting());
        longKey(KEY_4);
        assertEquals(Texts.ALERT_KEYLOCK_DISABLED + "\n", popupText());
        assertFalse(storedSetting());
        // Closes the alert, so the next popupText shows only the following one.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        longKey(KEY_4);
        assertEquals(Texts.ALERT_KEYLOCK_ENABLED + "\n", popupText());
        assertTrue(storedSetting());
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
    }

    private static boolean locked() {
        return (Texts.ALERT_PRESS_STAR_TO_UNLOCK + "\n").equals(popupText());
    }

    @Test
    public void t2_keysLockWhenIdleAndUnlockWithStarThenRight() throws Exception {
        login("frida", "frida123");
        waitForPage("TeamPage");
        // 20 s covers frida's 8 s timeout, counted from the last key press.
        waitFor("the lock popup", KeyLockTest::locked, 20000);
        // Locked: other keys do nothing.
        longKey(KEY_4);
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        assertTrue(locked());
        assertEquals("TeamPage", pageName());
        // Those keys were activity: idle again, the keys stay under the one lock popup.
        String pressed = lastInactivity();
        waitFor("idle keys", () -> !pressed.equals(lastInactivity()), 20000);
        idle();
        // Exactly one lock message: idling again did not stack a second lock popup.
        assertTrue(popupText(), locked());
        key(KuixCanvas.KUIX_KEY_STAR);
        assertEquals(Texts.ALERT_PRESS_RIGHT_TO_UNLOCK + "\n", popupText());
        // Not answered within its 5 s: the keys stay locked.
        waitFor("the lock popup again", KeyLockTest::locked, 10000);
        key(KuixCanvas.KUIX_KEY_STAR);
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        assertEquals(0, popupCount());
        // Turned off, the keys stay unlocked when idle.
        longKey(KEY_4);
        assertEquals(Texts.ALERT_KEYLOCK_DISABLED + "\n", popupText());
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        String handled = lastInactivity();
        // The null check comes first: an absent entry means no handling yet. A null handled makes
        // equals false, so any entry ends the wait.
        waitFor("idle keys", () -> lastInactivity() != null && !lastInactivity().equals(handled), 20000);
        idle();
        assertEquals(0, popupCount());
        // Turns the lock back on and closes its alert, so the stored setting ends as it began.
        longKey(KEY_4);
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
    }

    /** The newest "inactivity handled" entry of the event log (its time tells one from the next). */
    private static String lastInactivity() {
        for (Object entry : EventLog.getInstance().getEntryStringsReversed()) {
            if (entry.toString().endsWith("Finished handling key inactivity.")) {
                return entry.toString();
            }
        }
        return null;
    }

    @Test
    public void t3_aKeyLockTimeoutOf0TurnsTheLockOff() throws Exception {
        // Cancel on TeamPage logs out to LoginPage.
        command(TmCmd.Cancel);
        waitForPage("LoginPage");
        // Waits until the logout is logged and the handler is disconnected, so gustav's login
        // starts a fresh session.
        waitFor("the logout", () -> EventLog.getInstance().toString().indexOf("Logged out from") >= 0
                && !Dm80Handler.get().isConnected());
        login("gustav", "gustav123");
        waitForPage("TeamPage");
        // A KeyLockTimeout of 0 turns the lock off, and no idle timer is started.
        assertFalse(KeyLockHandler.isKeyLockEnabled());
        assertFalse(KeyLockHandler.isTimerTaskActive());
    }
}
