/*
 * Checks the monitored-alarm reminder in one session started for the whole class with a 4 s
 * reminder timeout. Tests run in name order because b_ builds on the state a_ leaves. a_ ends by
 * signing its alarm, so the monitored list is empty. b_ then takes a fresh alarm, logs out and
 * logs in again. Each test takes and assigns an alarm, leaves its page, waits for the reminder
 * popup and follows FIRE back to the alarm's page.
 */
package se.jalrizo.mobile.ui.alarm;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;
import static se.jalrizo.mobile.ui.alarm.AlarmSession.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.KuixCanvas;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.ui.Texts;

/** The monitored alarms and their reminder, due 4 s after an alarm was answered (login reply). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitorReminderTest {

    /**
     * Log line written on each periodic check of the monitored alarms; counting it lets a test
     * wait for a set number of checks.
     */
    private static final String CHECK = "Checking monitored alarms.";

    @BeforeClass
    public static void startSession() throws Exception {
        AlarmSession.start("MonitorReminderTimeout = 4");
        assertEquals(4, Session.get().getSettings().monitorReminderTimeout);
    }

    @Test
    public void a_reminderComesOnceTheMonitoredAlarmIsLeftAndShowsIt() throws Exception {
        String nr = pushAlarm("23101", false);
        takeAndAssign(nr);
        // Checks run every 2 s; while the alarm is shown none reminds.
        waitForLog(CHECK, logCount(CHECK) + 3, 15000);
        assertFalse(popupText().contains(Texts.ALERT_MONITOR_REMINDER));

        // Leaving the alarm page is what allows the next check to remind.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        waitForPage("MonitoredAlarmsPage");
        waitFor("the reminder", () -> popupText().contains(Texts.ALERT_MONITOR_REMINDER), 15000);
        key(KuixCanvas.KUIX_KEY_FIRE);
        waitForPage("AlarmPage");
        assertEquals(nr, ((AlarmPage) page()).getAlarm().alarmNr);

        // Going back without signing leaves the alarm monitored, so the reminder has to come
        // again.
        command(TmCmd.Back);
        waitForPage("MonitoredAlarmsPage");
        waitFor("the reminder again", () -> popupText().contains(Texts.ALERT_MONITOR_REMINDER), 15000);
        key(KuixCanvas.KUIX_KEY_FIRE);
        waitForPage("AlarmPage");
        command(TmCmd.SignAlarm);
        signWithTheFirstReason(nr);
        // Signing removes the alarm from the monitored list, leaving it empty for test b_.
        assertEquals(0, AlarmHandler.get().getMonitoredAlarms().size());
    }

    @Test
    public void b_monitoredAlarmsAreListedAgainAtTheNextLoginAndRemindOf() throws Exception {
        String nr = pushAlarm("23102", false);
        takeAndAssign(nr);
        command(TmCmd.MonitorAlarm);
        waitForPage("MonitoredAlarmsPage");
        int loggedOut = logCount("Logged out from");
        // Before logging in again, the test waits for the logout post, the log line, the login
        // page and the central showing no logged-in links.
        command(TmCmd.ReallyLogout);
        assertNotNull(central.takePost("MELogoutMessage", 10000));
        waitForLog("Logged out from", loggedOut + 1, 10000);
        waitForPage("LoginPage");
        waitFor("both links to close, so no alarm reaches a logged-out phone", () -> central.loggedIn().isEmpty(), 10000);

        login("bertil", "bertil123");
        waitForPage("MonitoredAlarmsPage");
        // The alarm monitored before logout must head the list after the new login.
        assertEquals(nr, firstListed());
        waitFor("the reminder", () -> popupText().contains(Texts.ALERT_MONITOR_REMINDER), 15000);
        key(KuixCanvas.KUIX_KEY_FIRE);
        waitForPage("AlarmPage");
        assertEquals(nr, ((AlarmPage) page()).getAlarm().alarmNr);
    }

    /**
     * Reads the alarm number of the first item on the shown list page; it fails with a
     * ClassCastException if another kind of page is shown.
     */
    private static String firstListed() {
        return ((AbstractAlarmListPage) page()).getFirstAlarm().alarmInfo.alarmNr;
    }
}
