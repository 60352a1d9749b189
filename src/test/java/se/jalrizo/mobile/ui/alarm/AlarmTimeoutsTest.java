/*
 * Exercises the alarm timers in one logged-in alarm session that every test in the class shares.
 * Each test pushes an alarm from the central and moves it through take or assignment with the
 * AlarmSession helpers. It then watches log lines, popups and the shown page to see which timer
 * fired. The session starts once before all tests, so a test that changes a setting on Session
 * sets it back before the next test runs. The unhandled-alarm timer is reached through reflection
 * on AlarmHandler's private task field and run at once.
 */
package se.jalrizo.mobile.ui.alarm;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.ui.alarm.AlarmSession.*;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kalmeo.kuix.core.KuixCanvas;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.ui.Texts;

/**
 * The alarm timers: the incoming call timeout comes from the login reply (3 s here); the
 * assignment timeout has no login field, so the session's setting is shortened.
 */
public class AlarmTimeoutsTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // Asks for a login reply with a 3 s incoming call timeout; the assertion confirms the
        // value reached the settings before any test relies on it.
        AlarmSession.start("IncomingCallTimeoutSecs = 3");
        assertEquals(3, Session.get().getSettings().incomingCallTimeout);
    }

    @Test
    public void voiceAlarmWithoutCallFailsAfterTheIncomingCallTimeout() throws Exception {
        String nr = pushAlarm("23101", true);
        takeAndAssign(nr);
        // No CallAnswered status is sent, so the 3 s timer has to fail the call well inside the 15
        // s the helper is given.
        monitorAfterTheCallFailed(15000);
    }

    @Test
    public void answeredCallStopsTheIncomingCallTimeout() throws Exception {
        String nr = pushAlarm("23102", true);
        // Counted before the take, so only a CallFailed line caused by this alarm can change the
        // count compared below.
        int failed = logCount("AlarmStatusChanged: CallFailed");
        takeAndAssign(nr);
        assertTrue(popupText().contains(Texts.ALERT_WAITING_FOR_CALL));
        status("CallAnswered", nr);
        waitFor("the waiting alert hidden", () -> popupCount() == 0);
        // Waits past the 3 s timeout with margin: if the answered status had not stopped the
        // timer, a CallFailed line or a popup would show up within these 5 s.
        Thread.sleep(5000);
        assertEquals(failed, logCount("AlarmStatusChanged: CallFailed"));
        assertEquals(0, popupCount());
        command(TmCmd.MonitorAlarm);
        waitForPage("MonitoredAlarmsPage");
    }

    @Test
    public void takenAlarmNeverAssignedIsGivenUpAndTheNextAlarmIsReceived() throws Exception {
        // Shortened to 2 s only around take() and put back to 60 right after. The 15 s wait below
        // then expects the timer that take() started to keep its 2 s, while later tests see the
        // normal value.
        Session.get().getSettings().callAssignmentTimeout = 2;
        String nr = pushAlarm("23103", false);
        take(nr);
        Session.get().getSettings().callAssignmentTimeout = 60;
        waitFor("the assignment failed alert", () -> popupText().contains(Texts.ALERT_CALL_ASSIGNMENT_FAILED), 15000);
        assertEquals("MonitoredAlarmsPage", pageName());
        // The given-up alarm must no longer count as being handled, or the next push could not be
        // received as a new alarm.
        assertFalse(AlarmHandler.get().isHandlingIncomingAlarm());
        pushAlarm("23104", false);
        // Soft right leaves the new alarm's page for the list, which shows that alarm was offered
        // normally.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        waitForPage("MonitoredAlarmsPage");
    }

    /** The ten-minute timeout is a constant: the task it scheduled is run here at once. */
    @Test
    public void unansweredAlarmIsLeftAfterTheUnhandledTimeoutButATakenOneIsNot() throws Exception {
        String nr = pushAlarm("23101", false);
        // Runs the scheduled task now instead of waiting ten minutes; the alarm was never taken,
        // so it is left with status Unhandled.
        unhandledTask().run();
        waitForPage("MonitoredAlarmsPage");
        assertEquals("Unhandled", current().status);
        // Revoked later: the user stays on the list.
        status("Revoked", nr);
        waitForStatus("Revoked");
        assertEquals("MonitoredAlarmsPage", pageName());

        // Second case: the alarm is taken before the same task runs, and idle() lets any page
        // change settle before the page is checked.
        nr = pushAlarm("23102", false);
        take(nr);
        unhandledTask().run();
        idle();
        assertEquals("AlarmPage", pageName());
        status("Revoked", nr);
        waitForPage("MonitoredAlarmsPage");
    }

    /** A second alarm on the shown alarm page reloads the page; its sound still repeats after 20 s. */
    @Test
    public void alarmReplacingAnUnansweredOneKeepsItsSoundRepeating() throws Exception {
        pushAlarm("23103", false);
        int sounds = logCount("Vibrating and playing sound.");
        // Counted before the second push, so the wait below needs two more sound lines within 30
        // s; that only works if the replacing alarm keeps its repeating sound.
        String nr = pushAlarm("23104", false);
        assertTrue(screenText().contains("Olof Persson"));
        // The replacing alarm must still have an unhandled timer scheduled.
        assertNotNull(unhandledTask());
        waitForLog("Vibrating and playing sound.", sounds + 2, 30000);
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        // Soft right rejects the replacing alarm, and the central's AlarmHandling post carries
        // that status.
        assertEquals("Rejected", post("AlarmHandling", nr).get("Status"));
        waitForPage("MonitoredAlarmsPage");
    }

    /**
     * Reads whatever task the private field holds at the moment of the call, which may be null.
     * Callers run it directly, so the ten-minute delay never has to pass.
     */
    private static TimerTask unhandledTask() throws Exception {
        Field f = AlarmHandler.class.getDeclaredField("alarmUnhandledTimerTask");
        f.setAccessible(true);
        return (TimerTask) f.get(AlarmHandler.get());
    }
}
