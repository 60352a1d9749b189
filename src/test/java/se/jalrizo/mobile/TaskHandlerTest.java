/*
 * Tests how visit reports survive when the central cannot take them, on one app logged in with a
 * team and its persons loaded, run in name order. Each test continues where the last ended. t1
 * leaves a started visit on the visit page; t2 ends that visit, logs out and back in, and selects
 * the team again; t3 and t4 then report from the planned visits. report takes the next TaskMessage
 * post at the central and checks its RegType, and down waits for the link to drop so that the next
 * report is queued rather than sent.
 */
package se.jalrizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.jalrizo.mobile.AppHarness.*;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.KuixCanvas;

import dm80central.Dm80Central.Received;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.util.CalendarUtil;

/**
 * The queue of visit reports: what the central could not take is kept and sent later, when the
 * central is back, after a new login, or, for a Nack, once its retry time has come.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskHandlerTest {

    /**
     * Waits for the person info as well, since the reports later carry person data.
     */
    @BeforeClass
    public static void logInAndSelectTeam() throws Exception {
        startCentral();
        startApp();
        saveSettings(PHONE, centralAddress(), "");
        loginWithTeam("anna", "anna123", "PlannedVisitsPage");
        waitForPersonInfo();
    }

    /**
     * A missing post fails with the expected type in the message; a wrong type shows the whole
     * XML.
     */
    static Received report(String regType, long millis) throws Exception {
        Received r = central.takePost("TaskMessage", millis);
        assertNotNull("report " + regType, r);
        assertEquals(r.xml(), regType, r.get("RegType"));
        return r;
    }

    static void down() throws Exception {
        central.setDown(true);
        // Waiting for the link to drop makes sure that the next report finds no connection and is
        // queued.
        waitFor("the dropped link", () -> !Dm80Handler.get().isConnected());
    }

    @Test
    public void t1_reportMadeWhileTheCentralIsDownIsSentWhenItIsBack() throws Exception {
        down();
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        command(TmCmd.getActionString(TmCmd.StartVisit, "Confirmed"));
        // No post within one second, and exactly one report waiting in the queue.
        assertNull(central.takePost("TaskMessage", 1000));
        assertEquals(1, TaskHandler.get().getQueueSize());

        central.setDown(false);
        Received r = report("31", 30000);
        assertEquals("V1001", r.get("VisitID"));
        // DiffTime must be positive, because the report waited in the queue before it was sent.
        assertTrue("seconds in the queue: " + r.get("DiffTime"), Integer.parseInt(r.get("DiffTime")) > 0);
        assertEquals("the phone logged in again first", "anna", r.user);
        waitFor("the queue to empty", () -> TaskHandler.get().getQueueSize() == 0);
    }

    @Test
    public void t2_reportsStillQueuedAtLogoutAreSentAfterTheNextLogin() throws Exception {
        down();
        command(TmCmd.getActionString(TmCmd.EndVisit, "Confirmed"));
        waitForPage("PlannedVisitsPage");
        // Ending the visit queued two reports; both are taken after the next login below.
        assertEquals(2, TaskHandler.get().getQueueSize());
        command(TmCmd.Logout);
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        waitForPage("LoginPage");
        // The logout cannot reach the downed central; once it is given up, the queue must still
        // hold both reports.
        waitFor("the logout to be given up", () -> EventLog.getInstance().toString().indexOf("Failed to log out") >= 0,
                45000);

        central.setDown(false);
        login("anna", "anna123");
        waitForPage("TeamPage");
        // The reports are taken in turn: first the one carrying the person key and both services,
        // then the other, for the same visit.
        Received done = report("36", 15000);
        assertEquals("V1001", done.get("VisitID"));
        assertEquals("19320405-1234", done.get("PersonKey/SSN"));
        assertTrue(done.xml(), done.xml().indexOf("<ServiceID>S1</ServiceID>") > 0
                && done.xml().indexOf("<ServiceID>S2</ServiceID>") > 0);
        assertEquals("V1001", report("33", 15000).get("VisitID"));
        // Returns to the planned visits, where t3 starts.
        command(TmCmd.SelectTeam);
        waitForPage("PlannedVisitsPage");
    }

    @Test
    public void t3_aNackedReportIsSentAgainOnlyWhenItsRetryTimeHasCome() throws Exception {
        // The central answers the next post with Nack, so the start report is scheduled for later
        // instead of removed.
        central.nackNextPost();
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        command(TmCmd.getActionString(TmCmd.StartVisit, "Confirmed"));
        Received first = report("31", 15000);
        assertEquals("Nack", first.reply);
        waitFor("the Nack", () -> EventLog.getInstance().toString().indexOf("Scheduling the TaskMessage for later") >= 0);

        // The queue check the timer runs: ten minutes have not passed.
        TaskHandler.get().checkTmQueue();
        assertNull(central.takePost("TaskMessage", 1000));
        assertEquals(1, TaskHandler.get().getQueueSize());

        // Moves the app's clock eleven minutes ahead, past the ten-minute wait, so the next queue
        // check sends the report again, and this time it is answered Ack.
        CalendarUtil.setDiff(new Date(System.currentTimeMillis() + 11 * 60000L));
        TaskHandler.get().checkTmQueue();
        Received again = report("31", 15000);
        assertEquals(first.get("VisitID"), again.get("VisitID"));
        assertEquals("Ack", again.reply);
        waitFor("the queue to empty", () -> TaskHandler.get().getQueueSize() == 0);
    }

    @Test
    public void t4_aVisitWithoutAPersonIsReportedToo() throws Exception {
        // A planned visit as the central's schedule gives it without PersonInfo.
        Visit visit = new Visit();
        visit.id = "V1009";
        visit.name = "Nyckelhämtning";
        visit.startTime = CalendarUtil.getTime();
        // Runs on the UI worker. A visit without person info must still produce a report.
        onWorker(() -> VisitHandler.get().reportVisit(visit, 1));
        assertEquals("V1009", report("31", 15000).get("VisitID"));
    }
}
