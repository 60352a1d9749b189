package se.jalrizo.mobile.lock;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.lock.LockHarness.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dm80central.Dm80Central;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.lock.bt.J2meBluetoothLockSearcher;
import se.jalrizo.mobile.ui.visit.VisitPage;

/**
 * Anna at Greta's door, lock 00025B000001 (firmware MAIN:1.0, MAIN:1.1 recommended), and at Harald's,
 * lock 00025B000002 (its clock put off for the temporary-key login).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LockVisitTest {
    /**
     * The central's working copy of its data; tests d and e rewrite it and then call
     * central.reload().
     */
    private static Path data;

    @BeforeClass
    public static void logInAnna() throws Exception {
        startBluetooth();
        // The central reads a copy of its data file, which test d changes.
        data = centralData(text -> text).toPath();
        startCentral(data.toFile());
        startApp();
        saveSettings(PHONE, centralAddress(), "127.0.0.1:1");
        loginWithTeam("anna", "anna123", "PlannedVisitsPage");
        // The person info, with its locks, comes 5 s after the team; then firmware and signature.
        waitFor("the firmware for Greta's lock", () -> new LockFirmwareRecordStoreStorage()
                .containsSignature("00025B000001", FirmwareVersion.parse("MAIN:1.1")), 60000);
    }

    @Test
    public void a_searchLocksAndStartVisitWithTheLockUnlocksAndUpgradesIt() throws Exception {
        command(TmCmd.SearchForLocks);
        waitFor("the locks popup", () -> popupText().contains("Harald"), 60000);
        assertTrue(popupText(), popupText().contains("Greta Nilsson"));
        // press selects the popup button whose label contains this text.
        press("Morgon");

        assertTrue(waitForBt("00025B000001: unlocked by", 60000).endsWith("(key login)"));
        Dm80Central.Received started = central.takePost("TaskMessage", 30000);
        assertEquals("V1001", started.get("VisitID"));
        // Opening through the lock posts the visit's start with the lock as its presence method.
        assertEquals("STT-LOCK", started.get("PresenceVerificationMethod"));
        assertEquals("VisitPage", pageName());

        waitForBt("00025B000001: receiving firmware MAIN:1.1", 60000);
        // The upgrade and its report can take up to 120 s.
        Dm80Central.Received report = central.takePost("FirmwareUpgradeReport", 120000);
        assertEquals("00025B000001", report.get("DeviceAddress"));
        assertEquals("MAIN:1.1", report.get("FirmwareVersion"));
        assertEquals("true", report.get("Success"));
        assertEquals("Ack", report.reply);
        waitFor("the upgraded alert", () -> popupText().contains("The lock was upgraded."));
        waitFor("the central's register to name MAIN:1.1 installed",
                () -> "MAIN:1.1;BT:1.0".equals(central.data().lock("00025B000001").get("installed")));
        btCommand("status");
        String lock = waitForBt("1: Lock 00025B000001", 10000);
        assertTrue(lock, lock.contains("MAIN:1.1") && !lock.contains("MAIN:1.0"));
    }

    @Test
    public void b_unlockAndLockTheDoorFromTheVisit() throws Exception {
        // Depends on the first test having left visit V1001 open.
        assertEquals("V1001", VisitPage.get().getVisit().getKey());
        assertNotNull(widget(TmCmd.UnlockDoor));
        assertNotNull(widget(TmCmd.LockDoor));
        command(TmCmd.LockDoor);
        assertTrue(waitForBt("00025B000001: locked by", 60000).endsWith("(key login)"));
        command(TmCmd.UnlockDoor);
        assertTrue(waitForBt("00025B000001: unlocked by", 60000).endsWith("(key login)"));
    }

    @Test
    public void c_aLockWhoseClockIsOffOpensWithATemporaryKeyFromTheCentral() throws Exception {
        command(TmCmd.Back);
        waitForPage("PlannedVisitsPage");
        // 40 days back: outside the key's validity (from 30 days ago), which the phone's clock is in.
        btCommand("clock 2 -40");
        waitForBt("Clock of lock 00025B000002", 10000);
        command(TmCmd.SearchForLocks);
        waitFor("the locks popup", () -> popupText().contains("Harald"), 60000);
        press("Dusch");
        assertTrue(waitForBt("00025B000002: unlocked by", 60000).endsWith("(key login)"));
    }

    @Test
    public void d_aTemporaryKeyTheCentralRefusesLeavesTheDoorLocked() throws Exception {
        // The central no longer holds the key the phone has for Harald's lock.
        String text = new String(Files.readAllBytes(data), "UTF-8");
        // Replaces the key text in the data file with another Base64 key and reloads, so the
        // phone's request for a temporary key returns one the lock refuses.
        String otherKey = Base64.getEncoder().encodeToString("a-withdrawn-key!".getBytes("UTF-8"));
        Files.write(data, text.replace("bG9jay1rZXktcGVyc29uMg==", otherKey).getBytes("UTF-8"));
        central.reload();
        // The visit opened by the third test is still shown.
        assertEquals("V1002", VisitPage.get().getVisit().getKey());
        command(TmCmd.UnlockDoor);
        waitForBt("00025B000002: failed login", 60000);
        waitFor("the refusal", () -> popupText().contains("Not authorized."));
    }

    @Test
    public void e_aLockThatNowNeedsStoredFirmwareGetsItsSignature() throws Exception {
        // Harald's lock is put back to MAIN:1.0; the phone holds MAIN:1.1 already, not its signature for this lock.
        String text = new String(Files.readAllBytes(data), "UTF-8");
        // Marks the lock record as back on MAIN:1.0, so MAIN:1.1 is recommended for it again.
        Files.write(data, text.replace("lock.1.installed = MAIN:1.1;BT:1.0", "lock.1.installed = MAIN:1.0;BT:1.0")
                .getBytes("UTF-8"));
        central.reload();
        // The firmware image is already stored, so only the signature for this lock is missing;
        // the person-info update has to fetch it.
        assertTrue(new LockFirmwareRecordStoreStorage().containsFirmware(FirmwareVersion.parse("MAIN:1.1")));
        VisitHandler.get().schedulePersonInfoUpdate();
        waitFor("the signature for Harald's lock", () -> new LockFirmwareRecordStoreStorage()
                .containsSignature("00025B000002", FirmwareVersion.parse("MAIN:1.1")), 60000);
    }

    @Test
    public void f_aSearchEndedByItsTimeLimitReportsTheLocksFoundByThen() throws Exception {
        // The stand-ins' inquiry takes 3 s; the search's limit cancels it after 1 s.
        CountDownLatch completed = new CountDownLatch(1);
        // Only onSearchCompleted releases the latch. The 1000 ms limit must end the search with
        // completion well within the 10 s wait.
        new J2meBluetoothLockSearcher(new LockSearcher.LockSearchEventListener() {
            public void onLogEvent(String message) {
            }

            public void onLockFound(String deviceAddress) {
            }

            public void onSearchCompleted() {
                completed.countDown();
            }

            public void onSearchFailed(int resultCode) {
            }
        }).searchForLocks(1000);
        assertTrue(completed.await(10, TimeUnit.SECONDS));
    }
}
