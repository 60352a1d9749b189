/*
 * Logs in an admin user whose team opens on the admin person list, against a simulated Bluetooth
 * side and a central whose data is edited in setup. The edit gives one person a second lock that
 * the central knows but holds no key for. Tests run in name order on the same session: registering
 * a lock found by pressing its button, reading a lock's configuration, and opening the keyless
 * lock. btCommand acts on the simulated locks, and waitForBt returns the Bluetooth line it waited
 * for.
 */
package se.jalrizo.mobile.lock;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.lock.LockHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.Choice;

import dm80central.Dm80Central;
import se.jalrizo.mobile.TmCmd;

/**
 * David's lock-admin mode: team T1's persons, their locks' configuration, a new lock registered;
 * Greta also has lock 00025B000003, known to the central but given no key yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LockAdminTest {

    /**
     * The edit inserts the three lines of lock 2 after the person's lock 1 lines. If that text is
     * not found, replace leaves the data unchanged and the later tests fail.
     */
    @BeforeClass
    public static void logInDavid() throws Exception {
        startBluetooth();
        String greta = "lock.1.installed = MAIN:1.0;BT:1.0\nlock.1.recommended = MAIN:1.1;BT:1.0\n";
        startCentral(centralData(text -> text.replace(greta,
                greta + "lock.2.name = Altandörr Greta\nlock.2.type = STT-LOCK\nlock.2.address = 00025B000003\n")));
        startApp();
        saveSettings(PHONE, centralAddress(), "127.0.0.1:1");
        loginWithTeam("david", "david123", "AdminPersonInfoListPage");
    }

    /** Searches (again, until the persons have come from the central) and opens the person. */
    private static void openPerson(String search, String name) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            onWorker(() -> {
                widget("searchfield").requestFocus();
                setText("searchfield", search);
            });
            command(TmCmd.Search);
        } while (!screenText().contains(name) && System.currentTimeMillis() < end && sleep());
        assertTrue(screenText(), screenText().contains(name));
        command(TmCmd.SelectPersonInfo);
        waitForPage("AdminPersonInfoPage");
    }

    /**
     * Always returns true, so the pause can sit inside the loop condition.
     */
    private static boolean sleep() throws InterruptedException {
        Thread.sleep(200);
        return true;
    }

    @Test
    public void a_newLockFoundWithItsButtonIsRegisteredAtTheCentral() throws Exception {
        openPerson("harald", "Harald Svensson");
        // The button is held before the search so that the new lock answers it.
        btCommand("button 3");
        command(TmCmd.SearchForLocks);
        waitFor("the new lock's tab", () -> screenText().contains("STT0000003"), 60000);
        assertNotNull(widget(TmCmd.RegisterLockInTes));
        command(TmCmd.RegisterLockInTes);
        // The post must carry the lock's address and serial and the person and personnel ids of
        // the test data.
        Dm80Central.Received post = central.takePost("RegisterLock", 30000);
        assertEquals("00025B000003", post.get("DeviceAddress"));
        assertEquals("STT0000003", post.get("SerialNumber"));
        assertEquals("4c2e9a10-1002", post.get("PersonGuid"));
        assertEquals("7f3a1c20-0004", post.get("PersonnelGuid"));
        // After registration the register command is gone and the lock commands appear.
        waitFor("the registered lock's commands", () -> widget(TmCmd.UnlockDoor) != null);
        assertNull(widget(TmCmd.RegisterLockInTes));
        // The new lock has no key yet: it opens while its button is held.
        command(TmCmd.UnlockDoor);
        // Without a key, the unlock succeeds only through the held button, which the Bluetooth
        // line ends with.
        assertTrue(waitForBt("00025B000003: unlocked by", 60000).endsWith("(admin button)"));
    }

    @Test
    public void b_personPageGetsTheLockConfiguration() throws Exception {
        command(TmCmd.Back);
        waitForPage("AdminPersonInfoListPage");
        openPerson("greta", "Greta Nilsson");
        // Moves to the person's first lock tab, where the configuration command must exist.
        key(KuixCanvas.KUIX_KEY_RIGHT);
        assertNotNull(widget(TmCmd.GetLockConfig));
        btCommand("button 1");
        command(TmCmd.GetLockConfig);
        waitFor("the configuration", () -> screenText().contains("STT0000001"));
        // The widget ids are built from the lock address; the values are the radio choices that
        // the configuration set.
        assertEquals("Höger", ((Choice) widget("APIP100025B000001")).getRadioGroup().getValue());
        assertEquals("60s", ((Choice) widget("APIP300025B000001")).getRadioGroup().getValue());
    }

    @Test
    public void c_aLockTheCentralGaveNoKeyOpensWithItsButtonHeld() throws Exception {
        // From Greta's first lock to her second, once the settings alert has gone (it takes the keys).
        waitFor("the alert gone", () -> popupCount() == 0);
        // Moves on to the second lock and holds its button before unlocking.
        key(KuixCanvas.KUIX_KEY_RIGHT);
        assertNotNull(widget(TmCmd.GetLockConfig));
        btCommand("button 3");
        command(TmCmd.UnlockDoor);
        assertTrue(waitForBt("00025B000003: unlocked by", 60000).endsWith("(admin button)"));
    }
}
