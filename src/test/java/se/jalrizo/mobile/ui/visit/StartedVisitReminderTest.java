/*
 * Checks that a visit left started is recalled until it is ended. The central's data is edited so
 * the reminder timeout is 6 s. A user logs in with a team and starts the first planned visit, then
 * goes back to the list. FIRE on the reminder reopens the visit, which is then ended. One more
 * periodic check must pass with no popup shown.
 */
package se.jalrizo.mobile.ui.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.jalrizo.mobile.AppHarness.*;

import java.util.Vector;

import org.junit.Test;
import org.kalmeo.kuix.core.KuixCanvas;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.ui.Texts;

/**
 * A visit left started is recalled every half MonitorReminderTimeout, here 6 s, until it is ended.
 */
public class StartedVisitReminderTest {

    /**
     * Counts the event log entries that hold the started-visit check line, scanning the whole log
     * on each call.
     */
    static int checks() {
        int n = 0;
        Vector entries = EventLog.getInstance().getEntryStrings();
        for (int i = 0; i < entries.size(); i++) {
            n += ((String) entries.elementAt(i)).indexOf("Checking started visits.") >= 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aStartedVisitLeftOpenIsRecalledUntilItIsEnded() throws Exception {
        // Replaces 1800 with 6 in the central's data text, so the login reply sets a 6 s timeout
        // and the recall interval becomes 3 s.
        startCentral(centralData(text -> text.replace("MonitorReminderTimeout = 1800", "MonitorReminderTimeout = 6")));
        startApp();
        saveSettings(PHONE, centralAddress(), "");
        loginWithTeam("anna", "anna123", "PlannedVisitsPage");
        waitForPersonInfo();

        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        command(TmCmd.getActionString(TmCmd.StartVisit, "Confirmed"));
        command(TmCmd.Back);
        waitForPage("PlannedVisitsPage");
        waitFor("the reminder", () -> popupText().indexOf(Texts.ALERT_STARTED_VISIT_REMINDER) >= 0, 15000);
        key(KuixCanvas.KUIX_KEY_FIRE);
        waitForPage("VisitPage");
        assertTrue(screenText(), screenText().indexOf("Morgonbesök") >= 0);

        command(TmCmd.getActionString(TmCmd.EndVisit, "Confirmed"));
        waitForPage("PlannedVisitsPage");
        // Counting only after the end and waiting for one more check proves a check ran while the
        // visit was ended. idle() then lets any popup it raised appear before the popup count is
        // asserted.
        int before = checks();
        waitFor("the next check", () -> checks() > before, 15000);
        idle();
        assertEquals(popupText(), 0, popupCount());
    }
}
