package se.jalrizo.mobile.lock;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.lock.LockHarness.*;

import org.junit.Test;

import dm80central.Dm80Central;

import se.jalrizo.mobile.TmCmd;

public class LockAlarmTest {

    /** Cecilia takes an alarm from Greta (lock 00025B000001) and opens and locks the door from the alarm. */
    @Test
    public void unlockAndLockTheDoorFromAnAlarm() throws Exception {
        startBluetooth();
        startCentral();
        central.setAuto(true);
        startApp();
        saveSettings(PHONE, centralAddress(), "127.0.0.1:1");
        loginWithTeam("cecilia", "cecilia123", "PlannedVisitsPage");
        central.pushAlarm("23101", false, null);
        waitForPage("AlarmPage");
        command(TmCmd.TakeAlarm);
        // Polls until the central's first alarm reports Assigned, because the monitor command only
        // appears after that.
        waitFor("the alarm assigned", () -> "Assigned".equals(central.getAlarms().get(0).status));
        waitFor("the monitor command", () -> widget(TmCmd.MonitorAlarm) != null);
        command(TmCmd.MonitorAlarm);
        waitForPage("PlannedVisitsPage");
        command(TmCmd.ShowMonitoredAlarms);
        waitForPage("MonitoredAlarmsPage");
        command(TmCmd.ShowAlarmInfo);
        waitForPage("AlarmPage");
        assertNotNull(widget(TmCmd.UnlockDoor));
        assertNotNull(widget(TmCmd.LockDoor));
        command(TmCmd.UnlockDoor);
        // waitForBt removes the line it matches, so the later "locked by" wait cannot be satisfied
        // by an older line. The "(key login)" suffix shows the lock was opened with key login.
        assertTrue(waitForBt("00025B000001: unlocked by", 60000).endsWith("(key login)"));
        command(TmCmd.LockDoor);
        assertTrue(waitForBt("00025B000001: locked by", 60000).endsWith("(key login)"));

        // A tag popup's visit, pressed on the alarm page, starts that visit, not one on the alarm.
        command(TmCmd.getActionString(TmCmd.StartVisit, new String[] {"V2001", "RFID"}));
        // Waits up to 30 s for the central to receive the visit's TaskMessage post.
        Dm80Central.Received started = central.takePost("TaskMessage", 30000);
        assertEquals("V2001", started.get("VisitID"));
        assertEquals("RFID", started.get("PresenceVerificationMethod"));
        waitForPage("VisitPage");
    }
}
