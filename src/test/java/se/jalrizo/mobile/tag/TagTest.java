package se.jalrizo.mobile.tag;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.lock.LockHarness.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.KuixCanvas;

import dm80central.Dm80Central;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.lock.FirmwareVersion;
import se.jalrizo.mobile.lock.LockFirmwareRecordStoreStorage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.visit.VisitPage;

/** Anna finds Harald's Bluetooth tag (00A096000001) and reads Greta's NFC tag (04A1B2C3D4). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TagTest {
    private static File nfcTag;

    @BeforeClass
    public static void logInAnna() throws Exception {
        // createTempFile only reserves a unique path; the delete below leaves that path empty, so
        // no tag content exists until a test writes the file.
        nfcTag = File.createTempFile("nfc-tag", ".txt");
        nfcTag.delete();
        System.setProperty("nfc.tagfile", nfcTag.getPath());
        startBluetooth();
        // Anna's schedule also has a visit without a person (V1009), which must not stop the lock copy below.
        startCentral(centralData(text -> text + "\n[visit V1009]\nuser = anna\nname = Nyckelhämtning\nstart = +5h\n"));
        startApp();
        saveSettings(PHONE, centralAddress(), "127.0.0.1:1");
        loginWithTeam("anna", "anna123", "PlannedVisitsPage");
        // The person info comes 5 s after the team; the firmware for Greta's lock is asked for once it is stored.
        waitFor("the person info", () -> new LockFirmwareRecordStoreStorage()
                .containsSignature("00025B000001", FirmwareVersion.parse("MAIN:1.1")), 60000);
    }

    @Test
    public void a_bluetoothTagSearchPopupStartsTheVisit() throws Exception {
        // The popup only counts once it names the tag's owner, which can take up to a minute.
        command(TmCmd.SearchForTags);
        waitFor("the tag popup", () -> popupText().contains("Harald Svensson"), 60000);
        // The tag's battery report (its name) is read right after the popup is up.
        waitFor("the tag's battery", () -> batteryReports().containsKey("00A096000001"));
        press("Dusch");
        // takePost waits up to 30 s for the next TaskMessage; it must name V1002 and carry the
        // Bluetooth tag as presence proof with its battery read as Normal.
        Dm80Central.Received started = central.takePost("TaskMessage", 30000);
        assertEquals("V1002", started.get("VisitID"));
        assertEquals("31", started.get("RegType"));
        assertEquals("STT-BT-TAG", started.get("PresenceVerificationMethod"));
        assertEquals("Normal", started.get("SttBtTagBatteryStatus"));
        waitForPage("VisitPage");
    }

    @Test
    public void b_nfcTagReadOnTheVisitPageStartsThePersonsVisit() throws Exception {
        // Writing the tag id plus a newline into the file named by nfc.tagfile is how a tag read
        // is made here.
        FileWriter w = new FileWriter(nfcTag);
        w.write("04A1B2C3D4\n");
        w.close();
        waitFor("the NFC tag popup", () -> popupText().contains("Greta Nilsson"), 30000);
        press("Morgon");
        Dm80Central.Received started = central.takePost("TaskMessage", 30000);
        assertEquals("V1001", started.get("VisitID"));
        assertEquals("RFID", started.get("PresenceVerificationMethod"));
        // Checking both the visit key and the page text shows the page was rebuilt for V1001 and
        // is not still showing V1002.
        waitFor("Greta's visit page", () -> "V1001".equals(VisitPage.get().getVisit().getKey())
                && screenText().contains("Morgonbesök"));
    }

    @Test
    public void c_aNewVisitFromAPopupReplacesTheVisitPageShown() throws Exception {
        String harald = "19280917-5678";
        // Harald's personal number and "RFID" are packed as action arguments, the same form a tag
        // popup sends.
        command(TmCmd.getActionString(TmCmd.NewUnplannedVisit, new String[] {harald, "RFID"}));
        waitFor("the start confirmation", () -> popupText().contains(Texts.ALERT_STARTVISIT_CONFIRMATION));
        // The left soft key accepts the start confirmation.
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        Dm80Central.Received started = central.takePost("TaskMessage", 30000);
        assertEquals("31", started.get("RegType"));
        assertEquals(harald, started.get("PersonKey/SSN"));
        waitFor("Harald's visit page", () -> screenText().contains("Kungsvägen 3"));
        // The address from the visit shown before must be gone, so the new visit page replaced the
        // old one.
        assertFalse(screenText().contains("Storgatan 12"));
    }

    @Test
    public void d_aTagReadAfterOpeningAVisitWithoutAPersonOffersThePersonsVisits() throws Exception {
        command(TmCmd.Back);
        waitForPage("PlannedVisitsPage");
        // Focusing the list item first gives ShowVisit its target.
        command(TmCmd.getActionString("VisitListItemFocus", "V1009"));
        command(TmCmd.ShowVisit);
        waitFor("the visit opened", () -> "V1009".equals(VisitPage.get().getVisit().getKey()));
        // V1009 has no person, yet the same NFC tag must still bring up Greta's popup.
        FileWriter w = new FileWriter(nfcTag);
        w.write("04A1B2C3D4\n");
        w.close();
        waitFor("the NFC tag popup", () -> popupText().contains("Greta Nilsson"), 30000);
    }

    /**
     * Reads VisitHandler's private btTagBatteryStatus table by reflection; test a looks it up by
     * tag address. Any reflection failure is rethrown as an AssertionError, so the test fails, not
     * errors.
     */
    private static Hashtable batteryReports() {
        try {
            Field f = VisitHandler.class.getDeclaredField("btTagBatteryStatus");
            f.setAccessible(true);
            return (Hashtable) f.get(VisitHandler.get());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
