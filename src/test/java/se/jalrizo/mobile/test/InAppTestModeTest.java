/*
 * Starts the app with JAD properties that switch on its own VisitTest_LoginStartStop run as anna
 * against a fresh central. It waits up to 150 s for that run's SUCCEEDED or FAILED line in the
 * event log. Then it checks the central's posts: those with RegType 36 must be exactly V1001,
 * V1002 and V1003 in that order, and the very last post must be a logout.
 */
package se.jalrizo.mobile.test;

import static org.junit.Assert.assertTrue;
import static se.jalrizo.mobile.AppHarness.*;

import org.junit.Test;

import dm80central.Dm80Central.Received;
import se.jalrizo.mobile.EventLog;

/** The app's own visit test, switched on by JAD properties, run against the central stand-in. */
public class InAppTestModeTest {

    static String log() {
        // The whole event log is turned into one string on each call, so every poll sees lines
        // added since the last one.
        return EventLog.getInstance().toString();
    }

    @Test
    public void visitTestLogsInStartsAndEndsEveryPlannedVisitAndLogsOut() throws Exception {
        startCentral();
        startApp("TestMode: VisitTest_LoginStartStop", "DM80-1: " + centralAddress(), "PhoneNumber: " + PHONE,
                "TestUser: anna", "TestPwd: anna123");
        // Waiting for either outcome ends the wait early on failure; the assert below then prints
        // the full log as its message.
        waitFor("the test result", () -> log().indexOf("TEST: VisitTest_LoginStartStop SUCCEEDED") >= 0
                || log().indexOf("TEST: VisitTest_LoginStartStop FAILED") >= 0, 150000);
        assertTrue(log(), log().indexOf("TEST: VisitTest_LoginStartStop SUCCEEDED") >= 0);

        StringBuffer done = new StringBuffer();
        for (Received r : central.getPosts()) {
            if ("36".equals(r.get("RegType"))) {
                done.append(r.get("VisitID")).append(' ');
            }
        }
        assertTrue(done.toString(), done.toString().equals("V1001 V1002 V1003 "));
        assertTrue(central.getPosts().get(central.getPosts().size() - 1).type.equals("MELogoutMessage"));
    }
}
