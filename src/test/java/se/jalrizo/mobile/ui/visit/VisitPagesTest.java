/*
 * Walks through a working day of visit jobs in one logged-in session, against a central fed from a
 * copy of its data file. Tests run in name order (t1, t2, t3, t3b, t4, t5, t6, t7), and each
 * starts from the page and list the previous one left, so one failing step can break those after
 * it. report() takes the central's TaskMessage posts in order. A started visit gives RegType 31,
 * and an ended one gives 36 followed by 33. A visit cancelled unstarted gives 33 alone, carrying
 * its reason ID.
 */
package se.jalrizo.mobile.ui.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static se.jalrizo.mobile.AppHarness.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.PersistableManager;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.FocusableWidget;

import dm80central.Dm80Central.Received;
import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.ui.Texts;

/**
 * The visit jobs of one working day, as anna (team Hemtjänst Norr) does them in order: the planned
 * list, a visit ended with an extra service, one ended with a planned service missing, one
 * cancelled, an unplanned visit and the finished list. Each report must reach the central.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitPagesTest {

    /**
     * Path of the central's data copy; t7 appends a visit to it and then reloads the central.
     */
    private static Path data;

    @BeforeClass
    public static void logInAndSelectTeam() throws Exception {
        // The central reads a copy of its data file, which test t7 adds a visit to.
        data = centralData(text -> text).toPath();
        startCentral(data.toFile());
        startApp();
        saveSettings(PHONE, centralAddress(), "");
        loginWithTeam("anna", "anna123", "PlannedVisitsPage");
        waitForPersonInfo();
    }

    /** Moves the focus to a checkbox or radio button and presses FIRE on it. */
    static void tick(String id) throws Exception {
        // The focus request goes through onWorker, so it takes effect before FIRE is sent to the
        // focused widget.
        onWorker(() -> ((FocusableWidget) widget(id)).requestFocus());
        key(KuixCanvas.KUIX_KEY_FIRE);
    }

    /** Logs out and in again, which loads the stored visits anew. */
    static void logInAgain() throws Exception {
        // Soft left answers the logout prompt, after which the login page has to appear.
        command(TmCmd.Logout);
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        waitForPage("LoginPage");
        assertNotNull(central.takePost("MELogoutMessage", 15000));
        // The new login starts only once the handler reports no connection.
        waitFor("the link to close", () -> !Dm80Handler.get().isConnected());
        loginWithTeam("anna", "anna123", "PlannedVisitsPage");
        waitForPersonInfo();
    }

    /**
     * Takes the next TaskMessage, waiting up to 15 s, and checks its RegType, its VisitID and the
     * central's Ack reply; callers read further fields from the returned post. Posts are taken in
     * arrival order, so callers must ask for reports in the order the app sends them.
     */
    static Received report(String regType, String visitId) throws Exception {
        Received r = central.takePost("TaskMessage", 15000);
        assertNotNull("report " + regType + " of " + visitId, r);
        assertEquals(r.xml(), regType, r.get("RegType"));
        assertEquals(visitId, r.get("VisitID"));
        assertEquals("Ack", r.reply);
        return r;
    }

    @Test
    public void t1_plannedVisitsListShowsTheScheduleInTimeOrder() throws Exception {
        String s = screenText();
        int morning = s.indexOf("Morgonbesök"), shower = s.indexOf("Dusch"), meeting = s.indexOf("Personalmöte"),
                lunch = s.indexOf("Lunchbesök");
        // Index order within the screen text proves list order: each later visit's name must
        // appear after the one before it.
        assertTrue(s, morning >= 0 && morning < shower && shower < meeting && meeting < lunch);
        assertTrue(s, s.indexOf("Greta Nilsson") >= 0 && s.indexOf("Key: Nyckel 22") >= 0);
    }

    @Test
    public void t2_visitStartedWithAnExtraServiceTickedAndEndedIsReported() throws Exception {
        // Down moves the focus from the first planned visit to the second.
        key(KuixCanvas.KUIX_KEY_DOWN);
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        assertTrue(screenText(), screenText().indexOf("Dusch") >= 0);
        command(TmCmd.getActionString(TmCmd.StartVisit, "Confirmed"));
        // The start report carries the person's key.
        assertEquals("19280917-5678", report("31", "V1002").get("PersonKey/SSN"));

        // S4 is ticked as an extra service, so the end report must list it beside S3 and S6.
        tick("S4");
        command(TmCmd.EndVisit);
        assertTrue(popupText(), popupText().indexOf(Texts.ALERT_ENDVISIT_CONFIRMATION) >= 0);
        // Soft left confirms the end-visit popup.
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        waitForPage("PlannedVisitsPage");
        String done = report("36", "V1002").xml();
        assertTrue(done, done.indexOf("<ServiceID>S3</ServiceID>") > 0 && done.indexOf("<ServiceID>S6</ServiceID>") > 0
                && done.indexOf("<ServiceID>S4</ServiceID>") > 0);
        // For an ended visit the 33 post follows the 36 one, and the visit then drops off the
        // planned list.
        report("33", "V1002");
        assertFalse(screenText().indexOf("Dusch") >= 0);
    }

    @Test
    public void t3_endingWithAPlannedServiceUntickedAsksForAMissedReason() throws Exception {
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        command(TmCmd.getActionString(TmCmd.StartVisit, "Confirmed"));
        report("31", "V1001");
        tick("S2");
        // The unticked service's record is gone; the visit stored at its start must not point at it.
        onWorker(() -> {
            try {
                // Loads the stored visit by its id on the UI worker; a FloggyException is rethrown
                // as an AssertionError so the test fails.
                PersistableManager.getInstance().load(new Visit(), VisitPage.get().getVisit().__getId());
            } catch (FloggyException e) {
                throw new AssertionError(e);
            }
        });
        command(TmCmd.EndVisit);
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        waitForPage("VisitExceptionPage");
        // Waits only half a second; any TaskMessage here would mean a report went out with no
        // reason chosen.
        assertEquals("nothing is reported before a reason is chosen", null, central.takePost("TaskMessage", 500));

        command(TmCmd.ReportException);
        // Reporting with no reason chosen raises this popup, and the keys after it get past the
        // popup before reason M1 is ticked.
        assertTrue(popupText(), popupText().indexOf(Texts.ALERT_CHOOSE_REASON) >= 0);
        key(KuixCanvas.KUIX_KEY_FIRE);
        key(KuixCanvas.KUIX_KEY_RIGHT);
        tick("M1");
        command(TmCmd.ReportException);
        waitForPage("PlannedVisitsPage");
        String done = report("36", "V1001").xml();
        // The end report keeps S1 and must not contain S2 anywhere.
        assertTrue(done, done.indexOf("<ServiceID>S1</ServiceID>") > 0 && done.indexOf("S2") < 0);
        // The chosen reason travels in the 33 post as VisitExceptID.
        assertEquals("M1", report("33", "V1001").get("VisitExceptID"));
    }

    @Test
    public void t4_visitCancelledBeforeItStartedReportsOnlyTheReason() throws Exception {
        // The meeting is first now; its item has no ShowVisit.
        key(KuixCanvas.KUIX_KEY_DOWN);
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        assertTrue(screenText(), screenText().indexOf("Lunchbesök") >= 0);
        // The exception page is opened without starting the visit, so only one 33 post with the
        // cancel reason is expected.
        command(TmCmd.ShowVisitException);
        waitForPage("VisitExceptionPage");
        tick("C2");
        command(TmCmd.ReportException);
        waitForPage("PlannedVisitsPage");
        assertEquals("C2", report("33", "V1003").get("VisitExceptID"));
        assertTrue(screenText(), screenText().indexOf("Lunchbesök") < 0);
    }

    @Test
    public void t5_unplannedVisitToASearchedPersonNeedsAService() throws Exception {
        command(TmCmd.NewUnplannedVisit);
        waitForPage("PersonInfoListPage");
        onWorker(() -> {
            ((FocusableWidget) widget("searchfield")).requestFocus();
            // The search field is focused and filled on the UI worker before Search is issued.
            setText("searchfield", "svens");
        });
        command(TmCmd.Search);
        // After the search, only the matching person may be listed.
        assertTrue(screenText(), screenText().indexOf("Harald Svensson") >= 0 && screenText().indexOf("Greta") < 0);
        command(TmCmd.SelectPersonInfo);
        waitForPage("VisitPage");
        assertTrue(screenText(), screenText().indexOf(Texts.VALUE_UNPLANNED_VISIT) >= 0);
        command(TmCmd.getActionString(TmCmd.StartVisit, "Confirmed"));
        // The unplanned visit's ID is not known in advance, so the start post is taken directly
        // and its VisitID is used for the later reports.
        Received start = central.takePost("TaskMessage", 15000);
        assertEquals("31", start.get("RegType"));
        assertEquals("19280917-5678", start.get("PersonKey/SSN"));

        command(TmCmd.getActionString(TmCmd.EndVisit, "Confirmed"));
        // Ending with no service ticked is refused with a popup, and the end goes through only
        // once S6 is ticked.
        assertTrue(popupText(), popupText().indexOf(Texts.ALERT_MISSING_SERVICE) >= 0);
        key(KuixCanvas.KUIX_KEY_FIRE);
        tick("S6");
        command(TmCmd.getActionString(TmCmd.EndVisit, "Confirmed"));
        waitForPage("PlannedVisitsPage");
        String visitId = start.get("VisitID");
        assertTrue(report("36", visitId).xml().indexOf("<ServiceID>S6</ServiceID>") > 0);
        report("33", visitId);
    }

    @Test
    public void t6_finishedVisitsListsTheDaysVisitsReadOnly() throws Exception {
        command(TmCmd.ShowFinishedVisits);
        waitForPage("FinishedVisitsPage");
        String s = screenText();
        assertTrue(s, s.indexOf(Texts.VALUE_UNPLANNED_VISIT) >= 0 && s.indexOf("Dusch") >= 0
                && s.indexOf("Morgonbesök") >= 0 && s.indexOf("Lunchbesök") >= 0);
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        assertTrue(screenText(), screenText().indexOf("Tillsyn") >= 0);
        // The finished visit's page offers Back but has no EndVisit widget, which is what
        // read-only means here.
        assertTrue(widget(TmCmd.EndVisit) == null && widget(TmCmd.Back) != null);
    }

    /** Runs after t3 (name order): its visit was started; this one is opened and left unstarted. */
    @Test
    public void t3b_visitLeftUnstartedAfterAStartedOneHasSpentNoTime() throws Exception {
        // After t3 the meeting is first, so Down reaches the lunch visit V1003.
        key(KuixCanvas.KUIX_KEY_DOWN);
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        Visit lunch = VisitPage.get().getVisit();
        assertEquals("V1003", lunch.id);
        // Over a second passes on the page, so any time counted for an unstarted visit would show
        // as non-zero.
        Thread.sleep(1100);
        command(TmCmd.Back);
        waitForPage("PlannedVisitsPage");
        // Still zero after Back, so no time is counted for a visit that was never started.
        assertEquals(0, lunch.timeSpentOnVisit);
    }

    @Test
    public void t7_aVisitOfTwoDaysAgoCancelledUnstartedGoesAtTheNextLoginAndTheDaysVisitsStay() throws Exception {
        // Appends a visit dated two days back with service S6 for the same user; the reload makes
        // the central serve it at the next login.
        Files.write(data, ("\n[visit V1000]\nuser = anna\nperson = 4c2e9a10-1002\nname = Kvällsbesök\nstart = -2d\n"
                + "duration = 30\nservices = S6\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
        central.reload();
        // The two Backs go from the finished visit's page to the finished list, then to the
        // planned list.
        command(TmCmd.Back);
        waitForPage("FinishedVisitsPage");
        command(TmCmd.Back);
        waitForPage("PlannedVisitsPage");
        // The new login brings in the old visit, which is listed first and is cancelled unstarted
        // with reason C1.
        logInAgain();
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        assertTrue(screenText(), screenText().indexOf("Kvällsbesök") >= 0);
        command(TmCmd.ShowVisitException);
        waitForPage("VisitExceptionPage");
        tick("C1");
        command(TmCmd.ReportException);
        waitForPage("PlannedVisitsPage");
        assertEquals("C1", report("33", "V1000").get("VisitExceptID"));

        // Another login checks that the finished list keeps today's visits but not the cancelled
        // old one.
        logInAgain();
        command(TmCmd.ShowFinishedVisits);
        waitForPage("FinishedVisitsPage");
        String s = screenText();
        assertTrue(s, s.indexOf(Texts.VALUE_UNPLANNED_VISIT) >= 0 && s.indexOf("Dusch") >= 0
                && s.indexOf("Morgonbesök") >= 0 && s.indexOf("Lunchbesök") >= 0 && s.indexOf("Kvällsbesök") < 0);
    }
}
