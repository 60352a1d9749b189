package se.jalrizo.mobile.ui.alarm;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.ui.alarm.AlarmSession.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kalmeo.kuix.core.KuixCanvas;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.ui.Texts;

/** The alarm jobs of an alarm-mode user (bertil), whose login reply asks to confirm finished calls. */
public class AlarmHandlingTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // This line is added to bertil's section of the central's data file.
        AlarmSession.start("CallFinishedConfirmationEnabled = true");
    }

    @Test
    public void receivedAlarmIsShownWithSoundAndRejectingItTellsTheCentral() throws Exception {
        assertEquals("logged in on DM80-1 and DM80-2", 2, central.loggedIn().size());
        // The sound line is counted before the push; each shown alarm must add exactly one.
        int sounds = logCount("Vibrating and playing sound.");
        String nr = pushAlarm("23101", false);
        assertTrue(screenText().contains("Greta Nilsson"));
        assertNotNull(widget(TmCmd.TakeAlarm));
        assertNotNull(widget(TmCmd.RejectAlarm));
        assertEquals(sounds + 1, logCount("Vibrating and playing sound."));

        // The right soft key rejects the unhandled alarm; the central must get Rejected, and no
        // alarm is current afterwards.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        assertEquals("Rejected", post("AlarmHandling", nr).get("Status"));
        waitForPage("MonitoredAlarmsPage");
        assertNull(current());
    }

    @Test
    public void takenAlarmIsMonitoredOnceAssigned() throws Exception {
        String nr = pushAlarm("23102", false);
        take(nr);
        // After taking, a popup waits for the central's answer; Assigned turns the alarm Monitored
        // and clears the popup.
        assertTrue(popupText().contains(Texts.ALERT_TAKING_ALARM));
        status("Assigned", nr);
        waitForStatus("Monitored");
        // The current alarm and the first monitored alarm must be the same object.
        assertSame(current(), AlarmHandler.get().getMonitoredAlarms().firstElement());
        assertEquals(0, popupCount());
        assertNotNull(widget(TmCmd.SignAlarm));
        assertNotNull(widget(TmCmd.MonitorAlarm));

        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        waitForPage("MonitoredAlarmsPage");
        assertTrue(screenText().contains("Harald Svensson"));
    }

    @Test
    public void monitoredAlarmSignedFromTheListReachesTheCentralAndTheFinishedAlarms() throws Exception {
        String nr = pushAlarm("23103", false);
        takeAndAssign(nr);
        command(TmCmd.MonitorAlarm);
        waitForPage("MonitoredAlarmsPage");
        // Focus on the list can come after the page shows, so the test waits for the ShowAlarmInfo
        // command before using it.
        waitFor("the first alarm focused", () -> widget(TmCmd.ShowAlarmInfo) != null);
        assertSame(current(), ((AbstractAlarmListPage) page()).getFirstAlarm().alarmInfo);
        // The left soft key opens the focused alarm's page.
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        waitForPage("AlarmPage");
        assertTrue(screenText().contains("Ingrid Karlsson"));

        command(TmCmd.SignAlarm);
        signWithTheFirstReason(nr);
        // Signing moves the alarm from the monitored list to the head of the finished list with
        // status Completed.
        Alarm signed = (Alarm) AlarmHandler.get().getFinishedAlarms().firstElement();
        assertEquals(nr, signed.alarmNr);
        assertEquals("Completed", signed.status);
        assertFalse(AlarmHandler.get().getMonitoredAlarms().contains(signed));

        command(TmCmd.ShowFinishedAlarms);
        waitForPage("FinishedAlarmsPage");
        waitFor("the first alarm focused", () -> widget(TmCmd.ShowAlarmInfo) != null);
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        waitForPage("AlarmPage");
        assertTrue(screenText().contains("Ingrid Karlsson"));
        // A finished alarm's page offers no Sign command.
        assertNull(widget(TmCmd.SignAlarm));
        command(TmCmd.Back);
        waitForPage("FinishedAlarmsPage");
        command(TmCmd.Back);
        waitForPage("MonitoredAlarmsPage");
    }

    @Test
    public void answeredCallConfirmedFinishedReachesTheCentralAsCallFinished() throws Exception {
        // With voice set, an assigned alarm waits for a call.
        String nr = pushAlarm("23101", true);
        takeAndAssign(nr);
        assertTrue(popupText().contains(Texts.ALERT_WAITING_FOR_CALL));
        status("CallAnswered", nr);
        waitFor("the confirmation", () -> popupText().contains(Texts.ALERT_CALL_FINISHED_CONFIRMATION));
        // The left soft key confirms the call finished, which the central must get as
        // CallFinished.
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        assertEquals("CallFinished", post("AlarmHandling", nr).get("Status"));

        int finished = logCount("AlarmStatusChanged: CallFinished");
        // The central's own CallFinished status must then leave the alarm Monitored.
        status("CallFinished", nr);
        waitForLog("AlarmStatusChanged: CallFinished", finished + 1, 10000);
        assertEquals("Monitored", current().status);
        command(TmCmd.MonitorAlarm);
        waitForPage("MonitoredAlarmsPage");
    }

    @Test
    public void failedCallReachesTheCentralAndOffersCallSignAndMonitor() throws Exception {
        String nr = pushAlarm("23102", true);
        takeAndAssign(nr);
        status("CallAnswered", nr);
        waitFor("the confirmation", () -> popupText().contains(Texts.ALERT_CALL_FINISHED_CONFIRMATION));
        // The right soft key answers that the call did not finish, posted as CallFailed.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        assertEquals("CallFailed", post("AlarmHandling", nr).get("Status"));

        status("CallFailed", nr);
        monitorAfterTheCallFailed(30000);
    }

    @Test
    public void revokedAlarmIsLeftAsFarAsItWasHandled() throws Exception {
        // Unhandled: the alarm page just closes.
        String nr = pushAlarm("23101", false);
        status("Revoked", nr);
        waitForStatus("Revoked");
        waitForPage("MonitoredAlarmsPage");
        assertEquals(0, popupCount());

        // Taken but not yet assigned: someone else got it.
        nr = pushAlarm("23102", false);
        // Taken but not yet assigned, a revoke tells the user someone else got it.
        take(nr);
        status("Revoked", nr);
        waitForStatus("Revoked");
        waitForPage("MonitoredAlarmsPage");
        assertTrue(popupText().contains(Texts.ALERT_ALARM_ALREADY_TAKEN));

        // Assigned and left on the list (Monitor): it is taken off the list, the user stays there.
        nr = pushAlarm("23103", false);
        // Assigned and sent to the list, a revoke removes it from the monitored alarms while the
        // user stays on the list page.
        takeAndAssign(nr);
        Alarm alarm = current();
        command(TmCmd.MonitorAlarm);
        waitForPage("MonitoredAlarmsPage");
        status("Revoked", nr);
        waitForStatus("Revoked");
        assertTrue(popupText().contains(Texts.ALERT_ASSIGNED_ALARM_WAS_REVOKED));
        assertEquals("MonitoredAlarmsPage", pageName());
        assertFalse(AlarmHandler.get().getMonitoredAlarms().contains(alarm));
    }

    @Test
    public void alarmArrivingWhileOneIsTakenIsDroppedAndStatusesOfOtherAlarmsAreIgnored() throws Exception {
        String first = pushAlarm("23101", false);
        take(first);
        int received = logCount("Skipped alarm due to current ongoing alarm.");
        // central.pushAlarm is called directly because the helper would wait for an alarm page
        // that never comes; the app logs the skip and keeps the first alarm.
        central.pushAlarm("23102", false, null);
        waitForLog("Skipped alarm due to current ongoing alarm.", received + 1, 10000);
        assertEquals(first, current().alarmNr);
        assertTrue(screenText().contains("Greta Nilsson"));

        status("Assigned", first);
        waitForStatus("Monitored");
        String next = pushAlarm("23103", false);
        assertTrue(screenText().contains("Ingrid Karlsson"));
        int ignored = logCount("AlarmCode and AlarmNo not same as current alarm. Ignoring status.");
        // A status for the earlier alarm, arriving while another is current, is logged as ignored;
        // the new alarm stays Unhandled.
        status("Revoked", first);
        waitForLog("AlarmCode and AlarmNo not same as current alarm. Ignoring status.", ignored + 1, 10000);
        assertEquals(next, current().alarmNr);
        assertEquals("Unhandled", current().status);
        // The right soft key rejects the new alarm and returns to the list.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        waitForPage("MonitoredAlarmsPage");
    }

    @Test
    public void alarmArrivingWhileAnotherIsSignedLeadsToTheListOnceSigned() throws Exception {
        // The first alarm is on its signing page when the second arrives. The second is taken,
        // assigned and signed, and signWithTheFirstReason then expects the list.
        takeAndAssign(pushAlarm("23101", false));
        command(TmCmd.SignAlarm);
        waitForPage("AlarmSigningPage");
        String nr = pushAlarm("23102", false);
        takeAndAssign(nr);
        command(TmCmd.SignAlarm);
        signWithTheFirstReason(nr);
    }

    @Test
    public void alarmRejectedWhileAnotherIsSignedLeadsBackToTheSigningAndThenToTheList() throws Exception {
        String nr = pushAlarm("23101", false);
        takeAndAssign(nr);
        command(TmCmd.SignAlarm);
        waitForPage("AlarmSigningPage");
        // The second alarm arrives over the first one's signing page. The right soft key rejects
        // it, which leads back to that signing page, and the first alarm is then signed.
        pushAlarm("23102", false);
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        signWithTheFirstReason(nr);
    }
}
