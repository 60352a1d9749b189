package se.jalrizo.mobile.tag;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.lock.LockHarness.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dm80central.Dm80Central;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.ui.visit.VisitPage;

/** Anna finds Harald's Bluetooth tag (00A096000001) and reads Greta's NFC tag (04A1B2C3D4). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TagTest {
    private static File nfcTag;

    @BeforeClass
    public static void logInAnna() throws Exception {
        nfcTag = File.createTempFile("nfc-tag", ".txt");
        nfcTag.delete();
        System.setProperty("nfc.tagfile", nfcTag.getPath());
        startBluetooth();
        startCentral();
        startApp();
        saveSettings(PHONE, centralAddress(), "127.0.0.1:1");
        login("anna", "anna123");
        waitForPage("TeamPage");
        command(TmCmd.SelectTeam);
        waitForPage("PlannedVisitsPage");
        waitFor("the person info", () -> !se.jalrizo.mobile.TmMIDlet.get().getStorageFacade().getPersonInfoStorage().isEmpty(), 60000);
    }

    @Test
    public void a_bluetoothTagSearchPopupStartsTheVisit() throws Exception {
        command(TmCmd.SearchForTags);
        waitFor("the tag popup", () -> popupText().contains("Harald Svensson"), 60000);
        press("Dusch");
        Dm80Central.Received started = central.takePost("TaskMessage", 30000);
        assertEquals("V1002", started.get("VisitID"));
        assertEquals("31", started.get("RegType"));
        assertEquals("STT-BT-TAG", started.get("PresenceVerificationMethod"));
        assertEquals("Normal", started.get("SttBtTagBatteryStatus"));
        waitForPage("VisitPage");
    }

    @Test
    public void b_nfcTagReadOnTheVisitPageStartsThePersonsVisit() throws Exception {
        FileWriter w = new FileWriter(nfcTag);
        w.write("04A1B2C3D4\n");
        w.close();
        waitFor("the NFC tag popup", () -> popupText().contains("Greta Nilsson"), 30000);
        press("Morgon");
        Dm80Central.Received started = central.takePost("TaskMessage", 30000);
        assertEquals("V1001", started.get("VisitID"));
        assertEquals("RFID", started.get("PresenceVerificationMethod"));
        waitFor("Greta's visit page", () -> "V1001".equals(VisitPage.get().getVisit().getKey())
                && screenText().contains("Morgonbesök"));
    }
}
