package se.jalrizo.mobile.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static se.jalrizo.mobile.AppHarness.*;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import dm80central.CentralData;
import dm80central.Dm80Central;
import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.AppHarness;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.ui.Texts;

/**
 * An alarm-mode session for the alarm tests: the central stand-in with both links (DM80-1 and
 * DM80-2) from a copy of its data file with settings of its own for bertil, the app logged in as
 * bertil on the monitored alarms page, and the app's event log lines as it prints them.
 */
final class AlarmSession {

    /**
     * Filled from the app's threads and read by the test thread, so every access holds the list's
     * lock.
     */
    private static final List<String> log = new ArrayList<String>();

    private AlarmSession() {
    }

    /** Starts the central, the app and logs in; settings are "Key = value" lines of bertil's section. */
    static void start(String... settings) throws Exception {
        // Set up before the app starts, so its first lines are kept too.
        captureLog();
        startCentralWith(settings);
        startApp();
        // The second server is the central's second port, so the app logs in on both links.
        saveSettings(PHONE, centralAddress(), "127.0.0.1:" + central.getPort2());
        login("bertil", "bertil123");
        waitForPage("MonitoredAlarmsPage");
        // Signing picks the first reason, so the reason list must have arrived first.
        waitFor("the alarm reasons", () -> AlarmHandler.get().getReasonList().size() > 0);
    }

    static Dm80Central startCentralWith(String... settings) throws Exception {
        // The lines go right after the section header. start("A = 1") gives "[user bertil]\nA =
        // 1\n". Without that exact header line nothing is inserted.
        File copy = centralData(text -> text.replace("[user bertil]\n", "[user bertil]\n" + String.join("\n", settings) + "\n"));
        AppHarness.central = new Dm80Central(CentralData.load(copy), null);
        central.setOut(null);
        // The ports are read back later (centralAddress, getPort2), not assumed.
        central.start(0, 0);
        return central;
    }

    /** Keeps the lines the app prints (its event log) besides printing them. */
    static void captureLog() {
        // Only println(String) is recorded; other print calls pass through unrecorded.
        System.setOut(new PrintStream(System.out, true) {
            public void println(String line) {
                synchronized (log) {
                    log.add(line);
                }
                super.println(line);
            }
        });
    }

    static int logCount(String text) {
        int n = 0;
        synchronized (log) {
            for (String line : log) {
                // Matched after ": " because each line carries a prefix before the entry text.
                if (line.contains(": " + text)) {
                    n++;
                }
            }
        }
        return n;
    }

    static void waitForLog(String text, int count, long millis) throws InterruptedException {
        // At least count, since matches from earlier steps and tests remain in the log.
        waitFor(count + " x log '" + text + "'", () -> logCount(text) >= count, millis);
    }

    static Alarm current() {
        return AlarmHandler.get().getCurrentAlarm();
    }

    /** The central pushes an alarm; returns when the app shows it. */
    static String pushAlarm(String alarmCode, boolean voice) throws Exception {
        // Counting page shows first, so an AlarmPage shown before this push does not end the wait.
        int shown = logCount("Showing AlarmPage");
        String nr = central.pushAlarm(alarmCode, voice, null).nr;
        waitFor("alarm " + nr + " shown", () -> current() != null && nr.equals(current().alarmNr)
                && logCount("Showing AlarmPage") > shown);
        waitForPage("AlarmPage");
        return nr;
    }

    static void waitForStatus(String status) throws InterruptedException {
        waitFor("alarm status " + status, () -> current() != null && status.equals(current().status));
        // Waits for the app to go idle so the screen matches the new status.
        idle();
    }

    /** Takes the alarm shown (left soft key) and checks what the central got. */
    static void take(String nr) throws Exception {
        key(org.kalmeo.kuix.core.KuixCanvas.KUIX_KEY_SOFT_LEFT);
        assertEquals("Accepted", post("AlarmHandling", nr).get("Status"));
    }

    /** The next post of this type about the alarm (those about other alarms are passed over). */
    static Dm80Central.Received post(String type, String nr) throws InterruptedException {
        Dm80Central.Received post;
        // Posts about other alarms, such as late ones from earlier steps, are skipped. Each wait
        // is at most 10 s, and none arriving fails the test.
        do {
            post = central.takePost(type, 10000);
            assertNotNull("no " + type + " about alarm " + nr, post);
        } while (!nr.equals(post.get("AlarmNr")));
        return post;
    }

    /** Takes the alarm and has the central assign it: the alarm is then monitored. */
    static void takeAndAssign(String nr) throws Exception {
        take(nr);
        central.pushStatus("Assigned", nr);
        waitForStatus("Monitored");
    }

    /** On the signing page: the first reason, Sign; the central gets it and the alarm list follows. */
    static void signWithTheFirstReason(String nr) throws Exception {
        waitForPage("AlarmSigningPage");
        // FIRE selects the first reason; SignAlarm then sends it.
        key(org.kalmeo.kuix.core.KuixCanvas.KUIX_KEY_FIRE);
        command(TmCmd.SignAlarm);
        assertEquals("R1", post("TaskMessage", nr).get("AlarmReasonID"));
        waitForPage("MonitoredAlarmsPage");
    }

    /** The call failed alert offers Call, Sign and Monitor; Monitor leads to the alarm list. */
    static void monitorAfterTheCallFailed(long millis) throws Exception {
        waitFor("the call failed alert", () -> popupText().contains(Texts.ALERT_INCOMING_CALL_FAILED), millis);
        assertNotNull(widget(TmCmd.Call));
        assertNotNull(widget(TmCmd.SignAlarm));
        assertNotNull(widget(TmCmd.MonitorAlarm));
        command(TmCmd.MonitorAlarm);
        waitForPage("MonitoredAlarmsPage");
    }

    static void status(String status, String nr) throws InterruptedException {
        central.pushStatus(status, nr);
    }
}
